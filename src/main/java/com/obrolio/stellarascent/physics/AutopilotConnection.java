/*
 * Finds the one linked typewriter reached through autopilot wiring from a pilot block. writer
 * seeds a first-in first-out queue with adjacent wires whose support is the pilot, follows only
 * links that both wires list, and collects typewriters that are wire supports in the same
 * control-channel scope as the pilot. The walk skips unloaded chunks and returns null unless
 * exactly one distinct typewriter was found.
 */
package com.obrolio.stellarascent.physics;

import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/** Traverses nonphysical autopilot wiring without searching the world volume. */
public final class AutopilotConnection {
    public static LinkedTypewriterBlockEntity writer(WiredPilot pilot) {
        Level level = pilot.getLevel();
        if (level == null) return null;
        ArrayDeque<BlockPos> stack = new ArrayDeque<>();
        HashSet<BlockPos> visited = new HashSet<>();
        HashSet<LinkedTypewriterBlockEntity> writers = new HashSet<>();
        for (Direction face : Direction.values()) {
            BlockPos wire = pilot.getBlockPos().relative(face);
            if (level.hasChunkAt(wire)
                    && level.getBlockEntity(wire) instanceof AutopilotWire record
                    && record.stellar$support().equals(pilot.getBlockPos()))
                stack.add(wire);
        }
        // The 128 cap counts positions marked visited, including those then skipped for unloaded
        // chunks.
        while (!stack.isEmpty() && visited.size() < 128) {
            BlockPos position = stack.removeFirst();
            // visited.add fails on repeats, so a position queued twice is processed once.
            if (!visited.add(position) || !level.hasChunkAt(position)
                    || !(level.getBlockEntity(position) instanceof AutopilotWire record)) continue;
            BlockPos support = record.stellar$support();
            if (level.hasChunkAt(support) && level.getBlockEntity(support) instanceof LinkedTypewriterBlockEntity writer
                    && Objects.equals(ContraptionControlChannels.scope(level, pilot.getBlockPos()),
                    ContraptionControlChannels.scope(level, support)))
                writers.add(writer);
            // A link is followed only if the neighbour's wire lists this position back, so
            // one-sided links are ignored.
            for (BlockPos neighbor : record.stellar$connections()) {
                if (!level.hasChunkAt(neighbor)
                        || !(level.getBlockEntity(neighbor) instanceof AutopilotWire peer)
                        || !peer.stellar$connections().contains(position)
                        || visited.contains(neighbor)) continue;
                stack.add(neighbor);
            }
        }
        return writers.size() == 1 ? writers.iterator().next() : null;
    }

    private AutopilotConnection() {}
}
