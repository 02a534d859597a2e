/*
 * Builds, from a linked typewriter and a list of thrusters, a model of which typewriter keys
 * throttle or steer each thruster and which key chords a pilot can press. analyze maps each
 * frequency to its keys. It collects transmitting redstone links in the writer's scope across the
 * writer's sub-level and its connected chain as relays, and PilotRelays.trace spreads keys through
 * them. It then searches the redstone around each thruster for listening links to find throttle
 * keys, reads steering keys from vector link behaviours, and groups keys that share thrusters into
 * chords. direction and responseDirection turn a binding and a set of pressed keys into a thrust
 * direction.
 */
package com.obrolio.stellarascent.physics;

import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorRedstoneLinkBehaviour;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterEntries;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/** Maps typewriter keys to the thrusters they drive and to the key chords a pilot can press. */
public final class PilotControlMap {
    /**
     * throttle holds the keys whose frequencies reach a listening link wired to the engine; x and
     * y map a steering key to +1 or -1 along that vector axis.
     */
    public record Binding(AbstractThrusterBlockEntity engine, Set<Integer> throttle,
                          Map<Integer, Float> x, Map<Integer, Float> y) {}
    /**
     * A chord of keys to press together, tagged with the index of the key group it was built from.
     */
    public record Action(int group, Set<Integer> keys) {}
    /**
     * groups is the count of key groups built; relayDelay gives each key the largest relay depth
     * PilotRelays.trace found for it, 0 when a key reaches a link directly.
     */
    public record Model(List<Binding> bindings, List<Action> actions, int groups,
                        Map<Integer, Integer> relayDelay) {}

    public static Model analyze(LinkedTypewriterBlockEntity writer,
                                List<AbstractThrusterBlockEntity> engines) {
        List<LinkedTypewriterEntries.KeyboardEntry> entries = writer.getTypewriterEntries().getEntries();
        List<Binding> bindings = new ArrayList<>();
        Set<Integer> allKeys = new TreeSet<>();
        // Several entries on one frequency all land in its set, so pressing any of them powers
        // that frequency.
        Map<Object, Set<Integer>> direct = new HashMap<>();
        for (var entry : entries) {
            direct.computeIfAbsent(entry.getNetworkKey(), ignored ->
                    new HashSet<>()).add(entry.getGLFWKeyCode());
        }

        List<PilotRelays.Relay> relays = new ArrayList<>();
        var level = writer.getLevel();
        // With no containing sub-level, bodies stays empty, no relays are found and keys reach
        // only their own frequencies.
        SubLevel root = Sable.HELPER.getContaining(writer);
        Set<SubLevel> bodies = new LinkedHashSet<>();
        if (root != null) {
            bodies.add(root);
            bodies.addAll(SubLevelHelper.getConnectedChain(root));
        }
        // Only links whose scope equals the writer's become relays, so links under another control
        // channel pass no keys on.
        var scope = ContraptionControlChannels.scope(level, writer.getBlockPos());
        for (SubLevel body : bodies) {
            for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
                for (var block : holder.getChunk().getBlockEntities().values()) {
                    if (!(block instanceof RedstoneLinkBlockEntity transmitter)
                            || !Objects.equals(scope, ContraptionControlChannels.scope(level, block.getBlockPos()))) {
                        continue;
                    }
                    var behaviour = transmitter.getBehaviour(LinkBehaviour.TYPE);
                    // Listening links are receivers; only transmitters become relay outputs, fed
                    // by the receivers redstone-connected to any of their six neighbours.
                    if (behaviour == null || behaviour.isListening()) {
                        continue;
                    }
                    Set<Object> outputs = new HashSet<>();
                    List<BlockPos> around = new ArrayList<>();
                    for (Direction face : Direction.values()) {
                        around.add(block.getBlockPos().relative(face));
                    }
                    for (LinkBehaviour receiver : listeners(level, around)) {
                        outputs.add(receiver.getNetworkKey());
                    }
                    // The relay copies keys from every receiver frequency it found onto the
                    // transmitter's frequency; with no receiver nearby its input set is empty and
                    // it passes nothing.
                    relays.add(new PilotRelays.Relay(behaviour.getNetworkKey(), Set.copyOf(outputs)));
                }
            }
        }
        var reach = PilotRelays.trace(direct, relays);

        for (AbstractThrusterBlockEntity thruster : engines) {
            Set<Integer> throttle = new TreeSet<>();
            Map<Integer, Float> x = new HashMap<>(), y = new HashMap<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            Set<BlockPos> visited = new HashSet<>();
            // Math.max(1, width) treats a width of 0 or less as one block; a width of 2 seeds the
            // six neighbours of each of the 8 cells, 48 positions, with repeats dropped by
            // visited.
            for (int dx = 0; dx < Math.max(1, thruster.width); dx++) {
                for (int dy = 0; dy < Math.max(1, thruster.width); dy++) {
                    for (int dz = 0; dz < Math.max(1, thruster.width); dz++) {
                        for (Direction direction : Direction.values()) {
                            queue.add(thruster.getBlockPos().offset(dx, dy, dz).relative(direction));
                        }
                    }
                }
            }
            // The search stops after 256 distinct positions, so links at the end of very long wire
            // runs may be left unfound.
            while (!queue.isEmpty() && visited.size() < 256) {
                BlockPos pos = queue.removeFirst();
                // hasChunkAt keeps the search out of unloaded chunks.
                if (!visited.add(pos) || !thruster.getLevel().hasChunkAt(pos)) continue;
                BlockState state = thruster.getLevel().getBlockState(pos);
                var block = thruster.getLevel().getBlockEntity(pos);
                if (block instanceof SmartBlockEntity smart) {
                    var link = smart.getBehaviour(LinkBehaviour.TYPE);
                    if (link != null && link.isListening()) {
                        throttle.addAll(reach.keys().getOrDefault(link.getNetworkKey(), Set.of()));
                    }
                }
                // A conductor block also picks up redstone links mounted on it: a link at a
                // neighbour counts only when its FACING equals the direction from this block to
                // it.
                if (state.isRedstoneConductor(thruster.getLevel(), pos)) {
                    for (Direction direction : Direction.values()) {
                        BlockPos source = pos.relative(direction);
                        if (!thruster.getLevel().hasChunkAt(source)) continue;
                        BlockState sourceState = thruster.getLevel().getBlockState(source);
                        if (!(sourceState.getBlock() instanceof RedstoneLinkBlock)
                                || sourceState.getValue(RedstoneLinkBlock.FACING) != direction
                                || !(thruster.getLevel().getBlockEntity(source) instanceof RedstoneLinkBlockEntity receiver)) {
                            continue;
                        }
                        var link = receiver.getBehaviour(LinkBehaviour.TYPE);
                        if (link != null && link.isListening()) {
                            throttle.addAll(reach.keys().getOrDefault(link.getNetworkKey(), Set.of()));
                        }
                    }
                }
                // Only wire and diodes carry the search further; other blocks are checked but end
                // the path.
                if (state.getBlock() instanceof RedStoneWireBlock
                        || state.getBlock() instanceof DiodeBlock) {
                    for (Direction direction : Direction.values()) queue.add(pos.relative(direction));
                }
            }
            // Steering comes from frequency matches alone, not from wiring. If one key matches
            // both WEST and EAST, EAST is checked later and its -1 overwrites; likewise UP over
            // DOWN.
            for (var entry : entries) {
                var frequency = entry.getNetworkKey();
                int key = entry.getGLFWKeyCode();
                for (var type : new BehaviourType[]{
                        VectorRedstoneLinkBehaviour.WEST_TYPE, VectorRedstoneLinkBehaviour.EAST_TYPE,
                        VectorRedstoneLinkBehaviour.DOWN_TYPE, VectorRedstoneLinkBehaviour.UP_TYPE}) {
                    // Thrusters without vector behaviours get null here and so no steering keys.
                    var behaviour = (VectorRedstoneLinkBehaviour) thruster.getBehaviour(type);
                    if (behaviour != null && behaviour.getNetworkKey().equals(frequency)) {
                        if (type == VectorRedstoneLinkBehaviour.WEST_TYPE) x.put(key, 1f);
                        if (type == VectorRedstoneLinkBehaviour.EAST_TYPE) x.put(key, -1f);
                        if (type == VectorRedstoneLinkBehaviour.DOWN_TYPE) y.put(key, 1f);
                        if (type == VectorRedstoneLinkBehaviour.UP_TYPE) y.put(key, -1f);
                    }
                }
            }
            // A thruster whose saved ControlMode is non-zero keeps its steering keys but gets no
            // throttle keys.
            if (thruster.saveWithoutMetadata(thruster.getLevel().registryAccess()).getInt("ControlMode") != 0) throttle.clear();
            bindings.add(new Binding(thruster, Set.copyOf(throttle), Map.copyOf(x), Map.copyOf(y)));
            // Only throttle keys seed groups; steering keys enter chords only beside a throttle
            // key.
            allKeys.addAll(throttle);
        }

        List<Action> actions = new ArrayList<>();
        int group = 0;
        TreeSet<Integer> remaining = new TreeSet<>(allKeys);
        // Each pass builds one group from the smallest ungrouped throttle key; after 128 groups
        // the rest get no chords.
        while (!remaining.isEmpty() && group < 128) {
            TreeSet<Integer> component = new TreeSet<>();
            Set<Integer> influences = new HashSet<>();
            component.add(remaining.first());
            influences.addAll(component);
            boolean changed;
            // Grows to a fixed point: a binding touching any influence key adds its throttle keys
            // to the group and all its keys to the influences, so with throttle {A} and steering
            // {W}, a binding throttled by W joins too.
            do {
                changed = false;
                for (Binding binding : bindings) {
                    Set<Integer> keys = new HashSet<>(binding.throttle);
                    keys.addAll(binding.x.keySet());
                    keys.addAll(binding.y.keySet());
                    if (Collections.disjoint(keys, influences)) continue;
                    int before = component.size() + influences.size();
                    component.addAll(binding.throttle);
                    influences.addAll(keys);
                    changed |= before != component.size() + influences.size();
                }
            } while (changed);
            remaining.removeAll(component);
            List<Integer> componentKeys = new ArrayList<>(component);
            List<Set<Integer>> subsets = new ArrayList<>();
            // Up to 8 keys, every non-empty subset is a chord, 255 at most; beyond that only
            // single keys and the whole group are used, keeping the count small.
            if (componentKeys.size() <= 8) {
                for (int bits = 1; bits < (1 << componentKeys.size()); bits++) {
                    TreeSet<Integer> subset = new TreeSet<>();
                    for (int i = 0; i < componentKeys.size(); i++) {
                        if ((bits & (1 << i)) != 0) subset.add(componentKeys.get(i));
                    }
                    subsets.add(subset);
                }
            } else {
                for (int key : componentKeys) subsets.add(Set.of(key));
                subsets.add(Set.copyOf(component));
            }
            Set<Set<Integer>> emitted = new HashSet<>();
            // Each subset gives one chord per pair of optional x and y steering keys from the
            // bindings it throttles; subset {A} with x keys {W} and no y keys yields {A} and {A,
            // W}.
            for (Set<Integer> subset : subsets) {
                TreeSet<Integer> xKeys = new TreeSet<>(), yKeys = new TreeSet<>();
                for (Binding binding : bindings) {
                    if (!Collections.disjoint(binding.throttle, subset)) {
                        xKeys.addAll(binding.x.keySet());
                        yKeys.addAll(binding.y.keySet());
                    }
                }
                List<Integer> xChoices = new ArrayList<>(); xChoices.add(null); xChoices.addAll(xKeys);
                List<Integer> yChoices = new ArrayList<>(); yChoices.add(null); yChoices.addAll(yKeys);
                for (Integer xKey : xChoices) {
                    for (Integer yKey : yChoices) {
                        TreeSet<Integer> keys = new TreeSet<>(subset);
                        if (xKey != null) keys.add(xKey);
                        if (yKey != null) keys.add(yKey);
                        Set<Integer> immutable = Set.copyOf(keys);
                        // Chords are deduplicated within a group, and once 4608 exist in total no
                        // more are added, though grouping goes on.
                        if (actions.size() < 4608 && emitted.add(immutable)) {
                            actions.add(new Action(group, immutable));
                        }
                    }
                }
            }
            group++;
        }
        return new Model(List.copyOf(bindings), List.copyOf(actions), group, reach.delay());
    }

    /**
     * Breadth-first search like the thruster search in analyze, collecting listening links of
     * redstone link block entities at visited positions and of links mounted on conductor blocks;
     * one behaviour may appear more than once.
     */
    private static List<LinkBehaviour> listeners(Level level,
                                                 List<BlockPos> around) {
        List<LinkBehaviour> result = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(around);
        Set<BlockPos> visited = new HashSet<>();
        while (!queue.isEmpty() && visited.size() < 256) {
            BlockPos pos = queue.removeFirst();
            if (!visited.add(pos) || !level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (level.getBlockEntity(pos) instanceof RedstoneLinkBlockEntity receiver) {
                var behaviour = receiver.getBehaviour(LinkBehaviour.TYPE);
                if (behaviour != null && behaviour.isListening()) result.add(behaviour);
            }
            if (state.isRedstoneConductor(level, pos)) {
                for (Direction direction : Direction.values()) {
                    BlockPos source = pos.relative(direction);
                    if (!level.hasChunkAt(source)) continue;
                    BlockState sourceState = level.getBlockState(source);
                    if (!(sourceState.getBlock() instanceof RedstoneLinkBlock)
                            || sourceState.getValue(RedstoneLinkBlock.FACING) != direction
                            || !(level.getBlockEntity(source) instanceof RedstoneLinkBlockEntity receiver)) {
                        continue;
                    }
                    var behaviour = receiver.getBehaviour(LinkBehaviour.TYPE);
                    if (behaviour != null && behaviour.isListening()) result.add(behaviour);
                }
            }
            if (state.getBlock() instanceof RedStoneWireBlock || state.getBlock() instanceof DiodeBlock) {
                for (Direction direction : Direction.values()) queue.add(pos.relative(direction));
            }
        }
        return result;
    }

    public static Vector3d direction(Binding binding, Set<Integer> keys) {
        return direction(binding, keys, false);
    }

    /**
     * Like direction, but a vector thruster reports its current vector moved toward the target
     * rather than the target itself.
     */
    public static Vector3d responseDirection(Binding binding, Set<Integer> keys) {
        return direction(binding, keys, true);
    }

    /**
     * Sums the steering weights of the pressed keys per axis and clamps to [-1, 1], so W (+1) with
     * E (-1) gives 0 and two +1 keys give 1.
     */
    private static Vector3d direction(Binding binding, Set<Integer> keys,
                                      boolean particleResponse) {
        double x = 0, y = 0;
        for (int key : keys) {
            x += binding.x.getOrDefault(key, 0f);
            y += binding.y.getOrDefault(key, 0f);
        }
        x = Math.clamp(x, -1, 1);
        y = Math.clamp(y, -1, 1);
        // For a vector thruster, an axis with no steering keys keeps the thruster's own target;
        // with particleResponse the current vector moves toward the value through
        // AutopilotVectors.response with delay 3 for creative thrusters and 10 otherwise.
        if (binding.engine instanceof VectorThrusterBlockEntity vector) {
            if (binding.x.isEmpty()) x = vector.getTargetVectorX();
            if (binding.y.isEmpty()) y = vector.getTargetVectorY();
            if (particleResponse) {
                int delay = vector.isCreative() ? 3 : 10;
                x = AutopilotVectors.response(vector.getCurrentVectorX(), x, delay);
                y = AutopilotVectors.response(vector.getCurrentVectorY(), y, delay);
            }
        }
        // The facing goes to AutopilotVectors.direction as a unit step vector along with the two
        // axis values.
        Direction facing = binding.engine.getFacing();
        return AutopilotVectors.direction(new Vector3d(
                facing.getStepX(), facing.getStepY(), facing.getStepZ()), x, y);
    }

    private PilotControlMap() {}
}
