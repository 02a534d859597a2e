/*
 * Runs a server-side autopilot that steers a ship by choosing which keys to hold on a linked
 * typewriter, whose key bindings drive the ship's thrusters. Each command tick opens with begin(),
 * then connect() lets each pilot claim its writer, then control() plans and stores keys, and end()
 * publishes them. control() turns the control model's bindings into actuators in the ship's local
 * frame and picks a mode: flight-brake station keeping, heading hold, orbit, or
 * launch/impact/approach guidance. apply() converts solved throttles into pulsed key chords in
 * `next`. Per-pilot state sits in weak maps and per-writer commands in identity maps, and reset()
 * clears all of it.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.propulsionteam.propulsionsimulated.PropulsionConfig;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.liquid_vector_thruster.LiquidVectorThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.lwjgl.glfw.GLFW;

public final class ThrusterAutopilot {
    /**
     * Snapshot of a pilot's controller thrusters taken at a game tick; engines() reuses it while
     * fewer than 10 ticks have passed.
     */
    private record Inventory(long tick, List<AbstractThrusterBlockEntity> engines) {}
    /**
     * Control model analyzed for one writer at a tick; control() rebuilds it when the writer
     * changes, a bound engine is removed, or 10 ticks pass.
     */
    private record Controls(long tick, LinkedTypewriterBlockEntity writer, PilotControlMap.Model model) {}

    /**
     * Keyed weakly by pilot, so an entry is dropped once the pilot block entity is otherwise
     * unreachable; created on the first orbit tick that needs it.
     */
    private static final java.util.Map<WiredPilot, OrbitPropulsionRecovery> orbitRecoveries =
        new java.util.WeakHashMap<>();
    private static final java.util.Map<WiredPilot, Controls> models = new java.util.WeakHashMap<>();
    private static final java.util.Map<WiredPilot, Inventory> inventories = new java.util.WeakHashMap<>();

    /**
     * Which pilot owns a writer for the tick, and the key codes that writer should hold.
     */
    private record WriterCommand(WiredPilot owner, Set<Integer> keys) {}

    /**
     * Commands published by the last end(); identity keys make two distinct writers separate
     * entries even if they compare equal.
     */
    private static final java.util.Map<LinkedTypewriterBlockEntity, WriterCommand> controlled =
        new java.util.IdentityHashMap<>();
    /**
     * Commands built during the current tick. A writer already present here counts as claimed,
     * which is how connect() turns away a second pilot.
     */
    private static final java.util.Map<LinkedTypewriterBlockEntity, WriterCommand> next =
        new java.util.IdentityHashMap<>();
    /**
     * Per pilot, per control group pulse state that apply() uses to turn fractional throttles into
     * timed key presses; dropped whenever a plan restarts so pulses begin cleanly.
     */
    private static final java.util.Map<WiredPilot, java.util.Map<Integer, PilotChordPulse>> pulse =
        new java.util.WeakHashMap<>();
    /**
     * Guidance state for one pilot, tied to a target string; control() replaces the whole plan
     * when the string changes, which also resets every flag below.
     */
    private static final class Plan {
        final String target;
        final AutopilotApproach approach;
        final AttitudeRecovery recovery;
        /**
         * Set once the approach chooses to brake by turning the main engines against travel; it is
         * never cleared inside a plan, only by replacing the plan.
         */
        boolean mainBrake;
        /**
         * True once main-engine braking is done and the ship is slow enough to turn back onto
         * course; cleared again if the trim engines can no longer beat gravity.
         */
        boolean brakeFinished;
        boolean courseResumed;
        /**
         * Long.MIN_VALUE marks that no arrival estimate exists yet; control() recomputes the
         * estimate at most every 10 ticks and counts it down in between.
         */
        long etaTick = Long.MIN_VALUE;
        double eta = Double.POSITIVE_INFINITY;

        Plan(String target, AutopilotApproach approach, AttitudeRecovery recovery) {
            this.target = target;
            this.approach = approach;
            this.recovery = recovery;
        }
    }

    private static final java.util.Map<WiredPilot, Plan> plans = new java.util.WeakHashMap<>();
    /**
     * Station-keeping state for flight-brake pilots; end() removes a pilot's entry when it claimed
     * no writer this tick or has its autopilot off.
     */
    private static final java.util.Map<WiredPilot, StationKeeping> holds =
        new java.util.WeakHashMap<>();

    /** Moves the held positions of pilots on the ship from one surface frame to another. */
    public static void rebase(ServerSubLevel ship, HugeSurfaceFrame from, HugeSurfaceFrame to) {
        // Only pilots standing on the given ship are moved. Their plan is removed so the next
        // control() builds a fresh one in the new frame.
        for (var entry : holds.entrySet()) {
            if (Sable.HELPER.getContaining((BlockEntity) entry.getKey()) == ship) {
                entry.getValue().rebase(p -> from.transferTo(to, p));
                plans.remove(entry.getKey());
            }
        }
    }

    /**
     * Opens a command tick. Clearing `next` means only pilots that connect() this tick hold
     * writers; call it before connect() and control(), and close the tick with end().
     */
    public static void begin() {
        next.clear();
        FlightBrakes.beginCommands();
    }

    /**
     * Claims the pilot's wired writer for this tick. With no wire or no power, the pilot's pulse,
     * hold and plan are dropped and nothing is claimed.
     */
    public static void connect(WiredPilot assist) {
        LinkedTypewriterBlockEntity writer = AutopilotConnection.writer(assist);
        if (writer == null) {
            assist.autopilotTelemetry("NO WIRE", 0, "");
            pulse.remove(assist);
            holds.remove(assist);
            plans.remove(assist);
            return;
        }
        // Power is drawn once per call, stamped with the current game time; failing to draw it
        // counts as unpowered.
        if (!assist.power().consume(assist.getLevel().getGameTime())) {
            assist.autopilotTelemetry("NO POWER", 0, "");
            pulse.remove(assist);
            holds.remove(assist);
            plans.remove(assist);
            return;
        }
        // The first pilot to connect in a tick owns the writer; later pilots only report the
        // conflict and keep their state.
        if (next.containsKey(writer)) {
            assist.autopilotTelemetry("OTHER PILOT", 0, "");
            return;
        }
        // The typewriter's manual switch wins: it turns the pilot's autopilot off rather than
        // letting both act.
        if (((AutopilotTypewriter) writer).stellar$manual() && assist.autopilot()) {
            assist.autopilot(false);
        }
        // Claims the writer with no keys; apply() later overwrites this entry with the keys to
        // hold, so a pilot that stops early leaves the writer linked but idle.
        next.put(writer, new WriterCommand(assist, Set.of()));
        assist.autopilotTelemetry(
            ((AutopilotTypewriter) writer).stellar$manual()
                ? "MANUAL"
                : assist.autopilot()
                ? "CONNECTED"
                : "READY",
            0,
            ""
        );
    }

    /**
     * Closes the command tick by publishing `next` to the writers and releasing writers nobody
     * claimed.
     */
    public static void end() {
        // A pilot counts as connected only if some entry in `next` names it, so holds for
        // disconnected or disengaged pilots are discarded and start over next time.
        holds.keySet().removeIf(
            p -> next.values().stream().noneMatch(c -> c.owner == p)
                || !p.autopilot()
        );
        // Writers controlled last tick but unclaimed now are released. Live writers are unlinked
        // through their hook; others, if still in a level, have entries deactivated, networks
        // updated and pressed keys cleared.
        for (LinkedTypewriterBlockEntity writer : controlled.keySet()) {
            if (!next.containsKey(writer)) {
                if (PilotResidence.live(writer)) {
                    ((AutopilotTypewriter) writer).stellar$link(null, Set.of());
                } else if (writer.getLevel() != null) {
                    writer.getTypewriterEntries().deactivateAll();
                    writer.getTypewriterEntries().updateNetworks(writer.getLevel());
                    writer.getPressedKeys().clear();
                }
            }
        }
        // Every claimed writer is linked to its owning pilot's position together with the keys to
        // hold.
        for (var entry : next.entrySet()) {
            ((AutopilotTypewriter) entry.getKey()).stellar$link(
                entry.getValue().owner.getBlockPos(),
                entry.getValue().keys
            );
        }
        // `next` becomes the published set, so the following end() can tell which writers were
        // dropped.
        controlled.clear();
        controlled.putAll(next);
        FlightBrakes.endCommands();
    }

    /**
     * Collects controller thrusters on the root and its connected chain, cached per pilot. A cache
     * stamped in the future (now < tick) is rebuilt, as is any older than 10 ticks: stored at tick
     * 100 it serves ticks 100 to 109 and is rebuilt at 110.
     */
    private static List<AbstractThrusterBlockEntity> engines(
        WiredPilot assist,
        ServerSubLevel root
    ) {
        long now = root.getLevel().getGameTime();
        Inventory cached = inventories.get(assist);
        if (cached != null && now >= cached.tick && now - cached.tick < 10L) {
            return cached.engines;
        }
        ArrayList<AbstractThrusterBlockEntity> found = new ArrayList<>();
        LinkedHashSet<ServerSubLevel> linked = new LinkedHashSet<>();
        linked.add(root);
        // Protected bodies are skipped, and the size check runs before adding, so at most 64
        // sub-levels are scanned, the root included.
        for (SubLevel body : SubLevelHelper.getConnectedChain(root)) {
            if (!(body instanceof ServerSubLevel server)
                || CelestialProtection.protectedBody(server)
                || linked.size() >= 64) {
                continue;
            }
            linked.add(server);
        }
        for (ServerSubLevel body : linked) {
            for (PlotChunkHolder holder : body.getPlot().getLoadedChunks()) {
                for (BlockEntity be : holder.getChunk().getBlockEntities().values()) {
                    // Only controller thrusters count, capped at 512; extra engines are skipped
                    // without notice.
                    if (!(be instanceof AbstractThrusterBlockEntity engine)
                        || !engine.isController()
                        || found.size() >= 512) {
                        continue;
                    }
                    found.add(engine);
                }
            }
        }
        // Sorting by packed block position gives a stable order independent of chunk iteration,
        // which the control model and inventory rows rely on.
        found.sort(Comparator.comparingLong(e -> e.getBlockPos().asLong()));
        // An unmodifiable copy is cached, so callers cannot alter the shared list.
        List<AbstractThrusterBlockEntity> result = List.copyOf(found);
        inventories.put(assist, new Inventory(now, result));
        return result;
    }

    /**
     * Builds one NBT row per installed engine for display, with thrust direction and torque in the
     * ship's local frame. Returns an empty list when the pilot is not on a server sub-level.
     */
    public static ListTag inventory(WiredPilot assist) {
        ListTag rows = new ListTag();
        SubLevel ship = Sable.HELPER.getContaining((BlockEntity) assist);
        if (!(ship instanceof ServerSubLevel root)) {
            return rows;
        }
        root.logicalPose().transformPosition(
            new Vector3d(root.getMassTracker().getCenterOfMass())
        );
        // For a unit orientation the conjugate is the inverse rotation; applying it maps scene
        // vectors into the root's local frame.
        Quaterniond inverse = new Quaterniond(root.logicalPose().orientation()).conjugate();
        List<AbstractThrusterBlockEntity> installed = engines(assist, root);
        LinkedTypewriterBlockEntity writer = AutopilotConnection.writer(assist);
        // Without a writer there is no model, and rows carry no Controls or Steering entries.
        PilotControlMap.Model model = writer == null
            ? null
            : PilotControlMap.analyze(writer, installed);
        for (AbstractThrusterBlockEntity be : installed) {
            if (be.isRemoved()) {
                continue;
            }
            AutopilotThruster input = (AutopilotThruster) be;
            SubLevel body = Sable.HELPER.getContaining(be);
            if (body == null) {
                continue;
            }
            CompoundTag row = new CompoundTag();
            row.putString("Type", be.getBlockState().getBlock().getName().getString());
            row.putIntArray(
                "Position",
                new int[] {
                    be.getBlockPos().getX(),
                    be.getBlockPos().getY(),
                    be.getBlockPos().getZ()
                }
            );
            // The local thrust direction goes through the engine's own sub-level pose into the
            // scene, then back into the root frame, so engines on linked bodies are measured
            // consistently.
            Vector3d f = inverse.transform(
                body.logicalPose().transformNormal(be.getThrustDirectionLocal())
            );
            Vector3d at = point(be, root);
            row.putDouble("Strength", input.stellar$rated());
            row.putDouble("Available", input.stellar$capacity());
            row.putDouble("FX", f.x);
            row.putDouble("FY", f.y);
            row.putDouble("FZ", f.z);
            // Torque is arm × direction × capacity: arm (0,0,2), direction (1,0,0) and capacity 3
            // give (0,2,0)·3 = (0,6,0).
            Vector3d torque = at.cross(f, new Vector3d()).mul(input.stellar$capacity());
            row.putDouble("TX", torque.x);
            row.putDouble("TY", torque.y);
            row.putDouble("TZ", torque.z);
            row.putBoolean("Vector", vector(be));
            row.putFloat("Throttle", be.getPower());
            if (model != null) {
                // If several bindings name the same engine, the last one's keys are kept.
                for (PilotControlMap.Binding binding : model.bindings()) {
                    if (binding.engine() != be) {
                        continue;
                    }
                    row.putString(
                        "Controls",
                        binding.throttle().stream()
                            .sorted()
                            .map(ThrusterAutopilot::keyName)
                            .collect(Collectors.joining(" "))
                    );
                    // Steering lists the union of both steering axes' keys, deduplicated and
                    // sorted by key code.
                    row.putString(
                        "Steering",
                        Stream.concat(
                            binding.x().keySet().stream(),
                            binding.y().keySet().stream()
                        )
                            .distinct()
                            .sorted()
                            .map(ThrusterAutopilot::keyName)
                            .collect(Collectors.joining(" "))
                    );
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Thrust point relative to the root's center of mass, in root-local coordinates. A multiblock
     * of width 3 at (10,0,0) is centred at (11.5,1.5,1.5); a single block adds 0.5 on each axis.
     */
    private static Vector3d point(AbstractThrusterBlockEntity engine, ServerSubLevel root) {
        SubLevel owner = Sable.HELPER.getContaining(engine);
        double w = engine.isMultiblock() ? engine.width : 1.0;
        BlockPos p = engine.getBlockPos();
        Vector3d at = new Vector3d(p.getX() + w * 0.5, p.getY() + w * 0.5, p.getZ() + w * 0.5);
        owner.logicalPose().transformPosition(at);
        return root.logicalPose().transformPositionInverse(at)
            .sub(root.getMassTracker().getCenterOfMass());
    }

    /**
     * Both vector thruster kinds count; the result sets a 3-tick minimum for creative vector
     * engines against 1 tick for other creative ones.
     */
    private static boolean vector(AbstractThrusterBlockEntity e) {
        return e instanceof VectorThrusterBlockEntity
            || e instanceof LiquidVectorThrusterBlockEntity;
    }

    /**
     * Plans one tick of flight for a pilot. offset is the destination, relative the velocity and
     * gravity the field, all in scene space; it needs this tick's connect() because the writer is
     * looked up in `next`.
     */
    public static void control(
        WiredPilot assist,
        ServerSubLevel root,
        Vector3dc offset,
        Vector3dc relative,
        Vector3dc gravity
    ) {
        // Finds the writer this pilot claimed in connect(); if none, connect refused or was not
        // called, and nothing is commanded.
        LinkedTypewriterBlockEntity writer = next.entrySet().stream()
            .filter(e -> e.getValue().owner == assist)
            .map(java.util.Map.Entry::getKey)
            .findFirst()
            .orElse(null);
        if (writer == null) {
            return;
        }
        // The inventory can be up to 10 ticks old, so engines removed or detached since then are
        // filtered out here.
        List<AbstractThrusterBlockEntity> engines = engines(assist, root)
            .stream()
            .filter(e -> !e.isRemoved() && e.isController() && Sable.HELPER.getContaining(e) != null)
            .toList();
        // Manual or disengaged pilots drop their plan and pulse so re-engaging starts guidance
        // from scratch; the writer keeps the empty key set from connect().
        if (((AutopilotTypewriter) writer).stellar$manual()) {
            plans.remove(assist);
            pulse.remove(assist);
            assist.autopilotTelemetry("MANUAL", engines.size(), "");
            return;
        }
        if (!assist.autopilot()) {
            plans.remove(assist);
            pulse.remove(assist);
            assist.autopilotTelemetry("READY", engines.size(), "");
            return;
        }

        long now = root.getLevel().getGameTime();
        Controls cached = models.get(assist);
        // The model is rebuilt for a new writer, a removed bound engine, a clock that went
        // backwards, or an age of 10 ticks or more.
        if (cached == null
            || cached.writer != writer
            || cached.model.bindings().stream().anyMatch(b -> b.engine().isRemoved())
            || now < cached.tick
            || now - cached.tick >= 10L) {
            cached = new Controls(now, writer, PilotControlMap.analyze(writer, engines));
            models.put(assist, cached);
        }
        PilotControlMap.Model model = cached.model;
        // Without any key action the ship cannot be steered, so the pilot only reports it.
        if (model.actions().isEmpty()) {
            assist.autopilotTelemetry("NO CONTROLS", engines.size(), "");
            return;
        }
        // Returns early on an invalid body or unusable mass or inertia; the writer then keeps the
        // empty key set placed by connect().
        RigidBodyHandle handle = RigidBodyHandle.of(root);
        if (handle == null || !handle.isValid()) {
            return;
        }
        // All guidance runs in the root's local frame, so every scene vector is rotated by the
        // inverse orientation.
        Quaterniond inverse = new Quaterniond(root.logicalPose().orientation()).conjugate();
        Vector3d v = inverse.transform(new Vector3d(relative));
        Vector3d destination = inverse.transform(new Vector3d(offset));
        Vector3d g = inverse.transform(new Vector3d(gravity));
        Vector3d spin = inverse.transform(handle.getAngularVelocity(new Vector3d()));
        double mass = root.getMassTracker().getMass();
        // Mass divides every acceleration below, so zero, negative or non-finite mass stops the
        // tick.
        if (!Double.isFinite(mass) || mass <= 0.0) {
            return;
        }
        Matrix3d tensor = new Matrix3d(root.getMassTracker().getInverseInertiaTensor());
        if (!Double.isFinite(tensor.determinant())) {
            return;
        }

        Vector3d gyroscopic = new Vector3d();

        ArrayList<ThrusterAllocator.Actuator> actuators = new ArrayList<>();
        ArrayList<ThrusterAllocator.Actuator> ratedActions = new ArrayList<>();
        double radius = 1.0;
        // Largest angular acceleration any single action gives; the ship counts as turnable only
        // when this exceeds 0.005.
        double turn = 0.0;
        // Zero pressure selects the vacuum branches below: rated capacities and a finite speed
        // scale of 10000.
        double pressure = HugeShipPhysics.pressure(root);
        Vector3d sceneV = handle.getLinearVelocity(new Vector3d());
        Vector3d nativeV = inverse.transform(new Vector3d(sceneV));
        // Capacity per bound engine, looked up by identity; engines with no binding read as 0
        // later.
        java.util.IdentityHashMap<AbstractThrusterBlockEntity, Double> capabilities =
            new java.util.IdentityHashMap<>();
        Vector3d activeAngular = new Vector3d();
        for (PilotControlMap.Binding binding : model.bindings()) {
            AbstractThrusterBlockEntity be = binding.engine();
            double strength = ((AutopilotThruster) be).stellar$capacity();
            capabilities.put(be, strength);
            radius = Math.max(radius, point(be, root).length());
        }
        // Angular acceleration the engines produce right now, from current thrust converted to kN;
        // it is used to project spin ahead by the control delay.
        for (AbstractThrusterBlockEntity be : engines) {
            SubLevel owner = Sable.HELPER.getContaining(be);
            double force = be.getCurrentThrust() / PropulsionConfig.getThrustUnitsPerKnOrDefault();
            if (force <= 0.0 || !Double.isFinite(force)) {
                continue;
            }
            Vector3d direction = inverse.transform(
                owner.logicalPose().transformNormal(be.getThrustDirectionLocal())
            );
            activeAngular.add(
                tensor.transform(point(be, root).cross(direction.mul(force)))
            );
        }
        // Each action is a key chord. Bindings whose throttle keys overlap it add linear
        // acceleration (vacuum-scaled), angular acceleration at full capacity, and a rated linear
        // term without the vacuum multiplier.
        for (PilotControlMap.Action action : model.actions()) {
            Vector3d linear = new Vector3d();
            Vector3d ratedLinear = new Vector3d();
            Vector3d angular = new Vector3d();
            for (PilotControlMap.Binding binding : model.bindings()) {
                if (Collections.disjoint(binding.throttle(), action.keys())) {
                    continue;
                }
                AbstractThrusterBlockEntity be = binding.engine();
                SubLevel owner = Sable.HELPER.getContaining(be);
                double strength = capabilities.getOrDefault(be, 0.0);
                Vector3d ratedDirection = inverse.transform(
                    owner.logicalPose().transformNormal(
                        PilotControlMap.direction(binding, action.keys())
                    )
                );
                Vector3d direction = inverse.transform(
                    owner.logicalPose().transformNormal(
                        PilotControlMap.responseDirection(binding, action.keys())
                    )
                );
                Vector3d arm = point(be, root);
                // Linear force is scaled by the vacuum multiplier from pressure and the velocity
                // component along the thrust.
                double force = strength * VacuumThrust.multiplier(pressure, nativeV.dot(direction));
                angular.add(tensor.transform(new Vector3d(arm).cross(new Vector3d(direction).mul(strength))));
                ratedLinear.fma(strength / mass, ratedDirection);
                linear.add(new Vector3d(direction).mul(force / mass));
            }
            turn = Math.max(turn, angular.length());
            // Actuators are added in the same order as model.actions(); apply() depends on index i
            // meaning the same action in both lists and in the solved throttles.
            actuators.add(new ThrusterAllocator.Actuator(action.group(), linear, angular));
            ratedActions.add(new ThrusterAllocator.Actuator(action.group(), ratedLinear, new Vector3d()));
        }

        // One actuator per throttled engine along its nozzle facing, scaled by capacity/mass;
        // these find the main propulsion axis and whether it dominates.
        ArrayList<ThrusterAllocator.Actuator> banks = new ArrayList<>();
        for (PilotControlMap.Binding binding : model.bindings()) {
            if (binding.throttle().isEmpty()) {
                continue;
            }
            AbstractThrusterBlockEntity be = binding.engine();
            SubLevel owner = Sable.HELPER.getContaining(be);
            Direction f = be.getFacing();
            Vector3d nozzle = inverse.transform(
                owner.logicalPose().transformNormal(new Vector3d(f.getStepX(), f.getStepY(), f.getStepZ()))
            );
            banks.add(new ThrusterAllocator.Actuator(
                banks.size(),
                nozzle.mul(capabilities.getOrDefault(be, 0.0) / mass),
                new Vector3d()
            ));
        }
        Vector3d primary = MainPropulsion.axis(banks, banks.size());
        // Initial peak is the summed best capacity per group along the main axis.
        double peak = capacity(actuators, model.groups(), primary);
        boolean dominantMain = MainPropulsion.dominant(banks, banks.size(), primary);
        // Flight brakes hold position: station keeping counters external acceleration made of the
        // brake drive's force per unit mass plus gravity.
        if (assist instanceof FlightBrakeBlockEntity brake) {
            FlightBrakes.Drive drive = FlightBrakes.drive(root);
            Vector3d at = root.logicalPose().transformPosition(
                new Vector3d(root.getMassTracker().getCenterOfMass())
            );
            Vec3 acceleration = SceneOrbitalGravity.acceleration(
                root,
                new Vec3(at.x, at.y, at.z),
                new Vec3(sceneV.x, sceneV.y, sceneV.z)
            );
            // Uses the orbital field at the center of mass when scene orbital gravity is active,
            // else the dimension's constant gravity.
            Vector3d field = SceneOrbitalGravity.active(root.getLevel())
                ? new Vector3d(acceleration.x, acceleration.y, acceleration.z)
                    : new Vector3d(DimensionPhysicsData.getGravity(root.getLevel()));
            Vector3d external = new Vector3d(drive.force()).div(mass).add(field);
            Vector3d wanted = inverse.transform(
                holds.computeIfAbsent(assist, k -> new StationKeeping())
                    .demand(at, sceneV, external, brake.signal())
            );
            // This plan only carries attitude recovery for the hold; its target string is never
            // compared here.
            Plan plan = plans.computeIfAbsent(
                assist,
                k -> new Plan("hold", new AutopilotApproach(), new AttitudeRecovery())
            );
            // Points along the demanded acceleration, or along the main axis when the demand is
            // below 1e-4 in length.
            Vector3d facing = wanted.lengthSquared() > 1.0e-8
                ? new Vector3d(wanted).normalize()
                : new Vector3d(primary);
            // Turning is requested only if the ship can turn, wants more than 0.1, and already
            // reaches under 80% of it: wanting 2.0 with 1.5 available (under 1.6) turns the ship.
            boolean align = turn > 0.005
                && wanted.length() > 0.1
                && capacity(actuators, model.groups(), facing) < wanted.length() * 0.8;
            if (turn > 0.005) {
                facing = plan.recovery.facing(
                    actuators,
                    model.groups(),
                    primary,
                    align ? facing : primary,
                    spin,
                    root.logicalPose().orientation()
                );
                align |= plan.recovery.active();
            }
            // Look-ahead in seconds at 0.05 s per tick over 2 + 2×(largest relay delay): a relay
            // delay of 3 gives 0.4 s, none gives 0.1 s.
            double horizon = 0.05
                * (
                    2
                        + model.relayDelay().values().stream().mapToInt(Integer::intValue).max().orElse(0)
                            * 2
                );
            Vector3d projectedSpin = new Vector3d(spin).fma(horizon, activeAngular);
            Vector3d angular = align
                ? AttitudeGuidance.demand(actuators, model.groups(), primary, facing, projectedSpin)
                : AttitudeGuidance.damping(actuators, model.groups(), projectedSpin);
            // The drive torque is turned into angular acceleration through the inverse inertia and
            // subtracted, so the solver counters it.
            angular.sub(tensor.transform(inverse.transform(new Vector3d(drive.torque()))));
            boolean settling = align
                && (
                    plan.recovery.active()
                        || !AttitudeGuidance.settled(primary, facing, spin)
                );
            // While settling, linear parts are stripped and the demand zeroed, so the solver only
            // turns the ship.
            List<ThrusterAllocator.Actuator> steering = settling
                ? actuators.stream()
                    .map(a -> new ThrusterAllocator.Actuator(a.engine(), new Vector3d(), a.angular()))
                    .toList()
                : actuators;
            if (settling) {
                wanted.zero();
            }
            ThrusterAllocator.Solution result = AttitudeGuidance.solve(
                steering,
                model.groups(),
                wanted,
                angular
            );
            // HOLDING needs speed under 0.4 and spin under 0.035; otherwise the ship is still
            // braking.
            String phase = settling
                ? "ALIGNING"
                : sceneV.length() < 0.4 && spin.length() < 0.035
                    ? "HOLDING"
                    : "BRAKING";
            apply(
                assist,
                writer,
                model,
                actuators,
                engines,
                wanted,
                angular,
                result,
                phase,
                Math.max(peak, actuators.stream().mapToDouble(a -> a.linear().length() + a.angular().length()).max().orElse(0.0))
            );
            // Hands the throttled engines to the flight-brake drive after keys are chosen.
            FlightBrakes.command(
                brake,
                root,
                model.bindings().stream()
                    .filter(b -> !b.throttle().isEmpty())
                    .map(PilotControlMap.Binding::engine)
                    .toList()
            );
            return;
        }
        // Heading hold keeps the attitude captured in the cosmic frame; capturing a new lock
        // clears plan and pulse so the hold starts cleanly.
        if (assist instanceof AstralFlightAssistBlockEntity navigation && navigation.headingHold()) {
            HugeSurfaceFrame frame = SpaceNavigation.frame(root);
            if (frame == null) {
                assist.autopilotTelemetry("HEADING WAITING", engines.size(), "");
                return;
            }
            var lock = navigation.headingLock();
            if (lock == null) {
                lock = HeadingHold.capture(root.logicalPose().orientation(), frame.sceneToCosmic());
                navigation.headingLock(lock);
                plans.remove(assist);
                pulse.remove(assist);
            }
            Vector3d at = root.logicalPose().transformPosition(
                new Vector3d(root.getMassTracker().getCenterOfMass())
            );
            // Spin measured against the inertial frame, so the hold ignores apparent rotation from
            // the moving surface frame.
            Vector3d inertialSpin = inverse.transform(
                HugeShipPhysics.inertialMotion(
                    root,
                    at,
                    sceneV,
                    handle.getAngularVelocity(new Vector3d())
                ).angularVelocity()
            );
            double horizon = 0.05
                * (
                    2
                        + model.relayDelay().values().stream()
                            .mapToInt(Integer::intValue)
                            .max()
                            .orElse(0) * 2
                );
            // Rotation error between the locked heading, mapped back into the scene, and the
            // current orientation.
            Vector3d error = HeadingHold.error(
                lock,
                root.logicalPose().orientation(),
                frame.cosmicToScene()
            );
            Vector3d angular = AttitudeGuidance.rotation(
                actuators,
                model.groups(),
                error,
                new Vector3d(),
                new Vector3d(inertialSpin).fma(horizon, activeAngular)
            );
            // No translation is asked for; the solver only produces rotation.
            Vector3d wanted = new Vector3d();
            ThrusterAllocator.Solution result = AttitudeGuidance.solve(
                actuators,
                model.groups(),
                wanted,
                angular
            );
            apply(
                assist,
                writer,
                model,
                actuators,
                engines,
                wanted,
                angular,
                result,
                error.length() < 0.025 && inertialSpin.length() < 0.025
                    ? "HEADING HELD"
                    : "HEADING ALIGNING",
                peak
            );
            return;
        }
        // Unit vector toward the destination, or the main axis when the destination is within
        // 1e-6.
        Vector3d axis = destination.lengthSquared() > 1.0e-12
            ? new Vector3d(destination).normalize()
            : new Vector3d(primary);
        // Per group, only the best action along each direction counts, and groups add: actions of
        // 2.0 and 1.5 in group 0 plus 1.0 in group 1 give forward 3.0.
        double[] forwardByKey = new double[model.groups()];
        double[] reverseByKey = new double[model.groups()];
        double[] mainByKey = new double[model.groups()];
        for (ThrusterAllocator.Actuator action : actuators) {
            int group = action.engine();
            forwardByKey[group] = Math.max(
                forwardByKey[group],
                Math.max(0.0, action.linear().dot(axis))
            );
            reverseByKey[group] = Math.max(
                reverseByKey[group],
                Math.max(0.0, -action.linear().dot(axis))
            );
            mainByKey[group] = Math.max(
                mainByKey[group],
                Math.max(0.0, action.linear().dot(primary))
            );
        }
        double forward = Arrays.stream(forwardByKey).sum();
        double reverse = Arrays.stream(reverseByKey).sum();
        peak = Arrays.stream(mainByKey).sum();
        // Direct braking needs reverse above 5% of forward and above 0.001: forward 10 with
        // reverse 0.4 (under 0.5) does not qualify.
        boolean directBrake = reverse > Math.max(0.001, forward * 0.05);
        // A turnable ship may also brake by flipping, credited at 45% of the main-axis total.
        double brakeLimit = Math.max(reverse, turn > 0.005 ? peak * 0.45 : 0.0);
        AstralFlightAssistBlockEntity navigation = (AstralFlightAssistBlockEntity) assist;
        // Any change in mode, planet, coordinates, beacon or discovery produces a new string and
        // so a new plan.
        String target = navigation.mode()
            + "/"
            + navigation.targetPlanet()
            + "/"
            + navigation.coordinates()
            + "/"
            + navigation.targetBeacon()
            + "/"
            + navigation.targetDiscovery();

        if (navigation.orbiting()) {
            HugeSurfaceFrame frame = SpaceNavigation.frame(root);
            if (frame == null) {
                assist.autopilotTelemetry("ORBIT WAITING", engines.size(), "");
                return;
            }
            AutopilotOrbit.Lock lock = navigation.orbitLock();
            if (lock == null) {
                // Capture can fail; the pilot then waits, and once captured the lock is kept by
                // the navigation block.
                if (
                    (
                        lock = AutopilotOrbit.capture(
                            offset,
                            relative,
                            gravity,
                            root.logicalPose().orientation(),
                            frame.sceneToCosmic(),
                            peak
                        )
                    ) == null
                ) {
                    assist.autopilotTelemetry("ORBIT WAITING", engines.size(), "");
                    return;
                }
                navigation.orbitLock(lock);
                plans.remove(assist);
                pulse.remove(assist);
            }
            Vector3d at = root.logicalPose().transformPosition(
                new Vector3d(root.getMassTracker().getCenterOfMass())
            );
            Vector3d inertialSpin = inverse.transform(
                HugeShipPhysics.inertialMotion(root, at, sceneV, handle.getAngularVelocity(new Vector3d()))
                    .angularVelocity()
            );
            // Slowest throttled engine response in ticks: 10 for non-creative engines, 3 for
            // creative vector engines, 1 for other creative ones, and 1 with no throttled engines.
            int engineDelay = model.bindings().stream()
                .filter(b -> !b.throttle().isEmpty())
                .mapToInt(b -> b.engine().isCreative() ? vector(b.engine()) ? 3 : 1 : 10)
                .max()
                .orElse(1);
            // Orbit look-ahead also counts engine delay: engine 10 and no relays give 0.05×12 =
            // 0.6 s.
            double horizon = 0.05
                * (
                    2
                        + engineDelay
                        + model.relayDelay().values().stream().mapToInt(Integer::intValue).max().orElse(0)
                            * 2
                );
            Vector3d projectedSpin = new Vector3d(inertialSpin).fma(horizon, activeAngular);
            AutopilotOrbit.Demand orbit = AutopilotOrbit.demand(
                lock,
                offset,
                relative,
                gravity,
                root.logicalPose().orientation(),
                frame.cosmicToScene(),
                projectedSpin,
                peak,
                actuators,
                model.groups()
            );
            OrbitPropulsionRecovery recovery = orbitRecoveries.computeIfAbsent(
                assist,
                k -> new OrbitPropulsionRecovery()
            );
            Quaterniond savedAttitude = AutopilotOrbit.attitude(
                lock,
                offset,
                root.logicalPose().orientation(),
                frame.cosmicToScene()
            );
            // When the recovery tracker reports trouble, its emergency command replaces the normal
            // orbit demand for this tick.
            if (
                recovery.step(
                    actuators,
                    model.groups(),
                    primary,
                    orbit.acceleration(),
                    savedAttitude,
                    lock,
                    offset,
                    relative,
                    frame.cosmicToScene()
                )
            ) {
                AutopilotOrbit.Demand emergency = recovery.command(
                    actuators,
                    model.groups(),
                    primary,
                    orbit.acceleration(),
                    projectedSpin
                );
                // A pure turn with near-zero acceleration (squared below 1e-10) uses the braking
                // steering set instead of all actuators.
                List<ThrusterAllocator.Actuator> steering = emergency.phase().equals("ORBIT TURNING")
                        && emergency.acceleration().lengthSquared() < 1e-10
                    ? TravelBraking.steering(actuators, model.groups(), primary)
                    : actuators;
                ThrusterAllocator.Solution result = AttitudeGuidance.solve(
                    steering,
                    model.groups(),
                    emergency.acceleration(),
                    emergency.angular()
                );
                apply(
                    assist,
                    writer,
                    model,
                    actuators,
                    engines,
                    emergency.acceleration(),
                    emergency.angular(),
                    result,
                    emergency.phase(),
                    peak
                );
                return;
            }
            ThrusterAllocator.Solution result = AttitudeGuidance.solve(
                actuators,
                model.groups(),
                orbit.acceleration(),
                orbit.angular()
            );
            apply(
                assist,
                writer,
                model,
                actuators,
                engines,
                orbit.acceleration(),
                orbit.angular(),
                result,
                orbit.phase(),
                Math.max(peak, actuators.stream().mapToDouble(a -> a.linear().length()).max().orElse(0.0))
            );
            return;
        }

        // A new plan also clears pulse state so old chord timing does not carry into the new
        // target.
        Plan plan = plans.get(assist);
        if (plan == null || !plan.target.equals(target)) {
            plan = new Plan(target, new AutopilotApproach(), new AttitudeRecovery());
            plans.put(assist, plan);
            pulse.remove(assist);
        }

        // Below the atmosphere, gravity comes from the orbital field at the center of mass instead
        // of the supplied value.
        Departure departure = departure(root, offset);
        if (departure != null) {
            Vector3d at = root.logicalPose().transformPosition(
                new Vector3d(root.getMassTracker().getCenterOfMass())
            );
            Vec3 field = SceneOrbitalGravity.acceleration(
                root,
                new Vec3(at.x, at.y, at.z),
                new Vec3(sceneV.x, sceneV.y, sceneV.z)
            );
            g.set(inverse.transform(new Vector3d(field.x, field.y, field.z)));
        }
        // A ship that can turn its dominant main engines toward the axis is credited with their
        // full thrust forward.
        if (departure == null && dominantMain && turn > 0.005) {
            forward = Math.max(forward, peak);
        }
        double etaScale = pressure == 0.0 ? 10000.0 : Double.POSITIVE_INFINITY;
        // Difference between native and relative velocity along the axis; it feeds the approach
        // and ETA speed models.
        double etaBias = nativeV.dot(axis) - v.dot(axis);
        double etaDelay = 0.75;
        double etaTurn = 0.0;
        // In vacuum the ETA uses rated capacity, free of the velocity-dependent multiplier.
        double etaForward = pressure == 0.0
            ? capacity(ratedActions, model.groups(), axis)
            : forward;
        double etaBrake = brakeLimit;

        if (dominantMain && turn > 0.005) {
            etaForward = Math.max(
                etaForward,
                pressure == 0.0
                    ? capacity(ratedActions, model.groups(), primary)
                    : peak
            );
        }
        boolean launchMain = false;
        AutopilotApproach.Demand demand;
        // Launch guidance climbs along the surface normal. Main engines take over when lift is
        // below 1.15× gravity against up and peak beats 1.15× the larger of lift and gravity:
        // gravity 10, lift 8, peak 20 qualifies.
        if (departure != null) {
            Vector3d up = inverse.transform(new Vector3d(departure.up));
            double lift = capacity(actuators, model.groups(), up);
            launchMain = dominantMain
                && turn > 0.005
                && lift < Math.max(0.0, -g.dot(up)) * 1.15
                && peak > Math.max(lift, -g.dot(up)) * 1.15;
            demand = AutopilotLaunch.demand(
                up,
                nativeV,
                g,
                launchMain ? peak : lift,
                departure.clearance
            );
            // Approach state is reset during launch so cruise guidance starts fresh after leaving
            // the atmosphere.
            plan.approach.reset();
        } else if (navigation.impacting()) {
            demand = AutopilotImpact.demand(
                destination,
                v,
                g,
                dominantMain ? Math.max(forward, peak) : forward
            );
        } else {
            double scale = pressure == 0.0 ? 10000.0 : Double.POSITIVE_INFINITY;
            double reverseRated = pressure == 0.0
                ? capacity(ratedActions, model.groups(), new Vector3d(axis).negate())
                : reverse;
            double mainRated = pressure == 0.0 ? capacity(ratedActions, model.groups(), primary) : peak;
            double bias = nativeV.dot(axis) - v.dot(axis);
            // Only the approach component of velocity counts toward closing speed; receding gives
            // 0.
            double closing = Math.max(0.0, v.dot(axis));
            double turnTime = TravelBraking.turnSeconds(
                TravelBraking.steering(actuators, model.groups(), primary),
                model.groups(),
                primary,
                new Vector3d(axis).negate(),
                spin
            );
            // Trial speed is the closing speed or 0.45×√(2·a·d), whichever is larger: mainRated 2
            // and distance 100 give √400×0.45 = 9.
            double trialSpeed = Math.max(
                closing,
                Math.sqrt(2.0 * Math.max(0.0, mainRated) * destination.length()) * 0.45
            );
            double pull = Math.max(0.0, g.dot(axis));
            // Gravity pull along the axis, divided by the boost available at the trial speed.
            double ratedPull = pull / AutopilotApproach.minimumBoost(trialSpeed, scale, bias);
            // Main braking is chosen for good when main engines dominate, direct braking is
            // missing, weak against gravity or slower than flipping, and the flip time is finite.
            if (
                dominantMain
                    && (!directBrake
                        || reverseRated <= ratedPull * 1.10
                        || TravelBraking.preferMain(
                            trialSpeed,
                            Math.max(0.0, reverseRated - ratedPull),
                            Math.max(0.0, mainRated - ratedPull),
                            scale,
                            bias,
                            turnTime
                        ))
                    && Double.isFinite(turnTime)
            ) {
                plan.mainBrake = true;
            }

            // Trim brake is capacity against the main axis, which is what remains once the ship
            // faces back along course.
            double trimBrake = pressure == 0.0
                ? capacity(ratedActions, model.groups(), new Vector3d(primary).negate())
                : capacity(actuators, model.groups(), new Vector3d(primary).negate());
            double returnTime = TravelBraking.turnSeconds(
                TravelBraking.steering(actuators, model.groups(), primary),
                model.groups(),
                primary,
                axis,
                spin
            );
            // Handover speed is 80% of the speed stoppable by trim brake within the return turn
            // plus 2 s; an impossible turn gives 0.
            double handover = Double.isFinite(returnTime)
                ? AutopilotApproach.safeSpeed(
                    destination.length(),
                    trimBrake,
                    returnTime + 2.0,
                    scale,
                    bias,
                    Math.max(0.0, g.dot(axis))
                ) * 0.80
                : 0.0;
            // Trim braking must beat gravity along the axis by 10% for the ship to turn back
            // safely.
            boolean canReturn = trimBrake * AutopilotApproach.minimumBoost(0.0, scale, bias)
                > Math.max(0.0, g.dot(axis)) * 1.10;
            if (
                plan.mainBrake
                    && plan.approach.braking()
                    && canReturn
                    && v.length() < Math.max(0.30, handover)
            ) {
                plan.brakeFinished = true;
            }
            if (!canReturn) {
                plan.brakeFinished = false;
            }
            // Course resumes only once the main axis is settled along the travel axis, and the
            // approach restarts from there.
            if (plan.brakeFinished
                && !plan.courseResumed
                && AttitudeGuidance.settled(primary, axis, spin)) {
                plan.courseResumed = true;
                plan.approach.reset();
                // With no trim brake and more than 20 units left, main braking is allowed to start
                // again.
                if (trimBrake <= 1.0e-8 && destination.length() > 20.0) {
                    plan.brakeFinished = false;
                }
            }
            // Main braking also needs main thrust above 1.25× reverse, otherwise direct braking is
            // used.
            boolean mainBrake = plan.mainBrake
                && !plan.brakeFinished
                && mainRated > reverseRated * 1.25
                && Double.isFinite(turnTime);
            double baseBrake = mainBrake ? mainRated : reverseRated;
            brakeLimit = mainBrake ? peak : reverse;
            directBrake = !mainBrake && directBrake;
            int engineDelay = model.bindings().stream()
                .filter(b -> !b.throttle().isEmpty())
                .mapToInt(b -> b.engine().isCreative() ? vector(b.engine()) ? 3 : 1 : 10)
                .max()
                .orElse(1);
            // Control delay is at least 1 s: engine 10 and relay 2 give 0.05×(2+10+4) = 0.8,
            // raised to 1.0.
            double controlsDelay = Math.max(
                1.0,
                0.05
                    * (
                        2
                            + engineDelay
                            + model.relayDelay().values().stream()
                                .mapToInt(Integer::intValue)
                                .max()
                                .orElse(0) * 2
                    )
            );
            etaBrake = baseBrake;
            etaDelay = controlsDelay;
            etaTurn = mainBrake ? turnTime : 0.0;
            // The approach allows for the control delay plus the flip time when braking with the
            // main engines.
            demand = plan.approach.step(
                destination,
                v,
                g,
                forward,
                baseBrake,
                controlsDelay + (mainBrake ? turnTime : 0.0),
                scale,
                bias
            );
            // Holding slowly (under 0.3) with enough trim brake counts as finished braking.
            if (demand.phase().equals("HOLDING") && v.length() < 0.3 && canReturn) {
                plan.brakeFinished = true;
            }
        }
        Vector3d wanted = new Vector3d(demand.acceleration());
        // For a main-engine launch the main burn wins; a zero burn falls back to a lift-only
        // launch demand.
        if (launchMain) {
            Vector3d up = inverse.transform(new Vector3d(departure.up));
            Vector3d burn = AutopilotLaunch.mainBurn(primary, up, nativeV, g, peak, departure.clearance);
            if (burn.lengthSquared() > 0.0) {
                wanted.set(burn);
            } else {
                wanted.set(
                    AutopilotLaunch.demand(
                        up,
                        nativeV,
                        g,
                        capacity(actuators, model.groups(), up),
                        departure.clearance
                    ).acceleration()
                );
            }
        }
        double directional = capacity(actuators, model.groups(), demand.facing());
        // Off the ground, turning is used when main engines dominate or capacity along the wanted
        // facing is under 80% of the demand; either way the ship must be able to turn.
        boolean align = (
                launchMain
                    || departure == null
                        && (
                            dominantMain
                                || directional < Math.max(0.001, wanted.length() * 0.8)
                        )
            )
            && turn > 0.005;
        // Main stopping: cruising (no launch, no impact) with main braking chosen, not finished,
        // and the approach in its braking phase.
        boolean mainStopping = departure == null
            && !navigation.impacting()
            && plan.mainBrake
            && !plan.brakeFinished
            && plan.approach.braking();
        if (mainStopping) {
            plan.courseResumed = false;
        }
        if (mainStopping) {
            wanted.set(
                TravelBraking.mainStop(destination, v, g, peak, wanted)
            );
        }
        // Faces along the stopping demand, or against the travel axis when that demand is under
        // 1e-4.
        Vector3d stoppingFacing = wanted.lengthSquared() > 1.0e-8
            ? new Vector3d(wanted).normalize()
            : new Vector3d(axis).negate();
        // With dominant main engines the course blends axis and demand unless the approach is
        // braking without direct brakes; otherwise the approach's own facing is used.
        Vector3d facing = mainStopping
            ? stoppingFacing
            : departure == null
                && dominantMain
                && !navigation.impacting()
                && (!demand.phase().equals("BRAKING") || directBrake)
                    ? AttitudeGuidance.course(axis, wanted, peak)
                    : demand.facing();
        if (departure == null && align) {
            facing = plan.recovery.facing(
                actuators,
                model.groups(),
                primary,
                facing,
                spin,
                root.logicalPose().orientation()
            );
        }
        // This look-ahead leaves out engine delay, unlike the orbit and approach ones.
        double horizon = 0.05
            * (
                2
                    + model.relayDelay().values().stream().mapToInt(Integer::intValue).max().orElse(0)
                        * 2
            );
        Vector3d projectedSpin = new Vector3d(spin).fma(horizon, activeAngular).fma(horizon, gyroscopic);
        // Launch uses a direct attitude law or damps spin at −1.5×; flight uses recovery-grade
        // turning while main braking, ordinary turning, or damping when not aligning.
        Vector3d angular = departure != null
            ? align
                ? ThrusterAllocator.attitude(primary, facing, spin)
                : new Vector3d(spin).mul(-1.5)
            : align
                ? mainStopping || plan.mainBrake && plan.brakeFinished
                    ? AttitudeGuidance.orbitRecovery(
                        actuators,
                        model.groups(),
                        primary,
                        facing,
                        projectedSpin
                    )
                    : AttitudeGuidance.demand(
                        actuators,
                        model.groups(),
                        primary,
                        facing,
                        projectedSpin
                    )
                : AttitudeGuidance.damping(actuators, model.groups(), projectedSpin);
        angular.sub(gyroscopic);
        boolean settling = align
            && !launchMain
            && (
                plan.recovery.active()
                    || !AttitudeGuidance.settled(primary, facing, spin)
            );
        // While turning, main thrust continues only when the facing is within about 20° of the
        // main axis (cosine above 0.94).
        boolean turningBurn = settling
            && mainStopping
            && primary.dot(facing) > 0.94;
        boolean supportedTurn = settling
            && (
                mainStopping
                    || plan.mainBrake && plan.brakeFinished
            );
        // Settling keeps only the positive main-axis burn, holds against gravity during supported
        // turns, or otherwise zeroes translation.
        if (settling) {
            if (turningBurn) {
                double burn = Math.max(0.0, wanted.dot(primary));
                wanted.set(primary).mul(burn);
            } else if (supportedTurn) {
                wanted.set(g).negate();
            } else {
                wanted.zero();
            }
        }
        // Supported turns with a real demand use every actuator; other main-brake turns use the
        // braking steering set; ordinary turns strip linear parts so only rotation is solved.
        List<ThrusterAllocator.Actuator> steering = settling && !turningBurn
            ? (
                supportedTurn && wanted.lengthSquared() > 1.0e-10
                    ? actuators
                    : mainStopping || plan.mainBrake && plan.brakeFinished
                        ? TravelBraking.steering(actuators, model.groups(), primary)
                        : actuators.stream()
                            .map(a -> new ThrusterAllocator.Actuator(a.engine(), new Vector3d(), a.angular()))
                            .toList()
            )
            : actuators;
        ThrusterAllocator.Solution result = AttitudeGuidance.solve(
            steering,
            model.groups(),
            wanted,
            angular
        );

        // Debug logging is enabled by a system property and fires every 80 ticks.
        if (Boolean.getBoolean("stellarascent.hugeClientMainBrake") && now % 80L == 0L) {
            StellarAscent.LOGGER
                .info(
                    "MAIN BRAKE CONTROL: offset={} relative={} spin={} wanted={} achieved={} angular={} achievedAngular={} primary={} facing={} brake={} settling={} burning={}",
                    destination,
                    v,
                    spin,
                    wanted,
                    result.linear(),
                    angular,
                    result.angular(),
                    primary,
                    facing,
                    brakeLimit,
                    settling,
                    turningBurn
                );
        }
        if (
            navigation.impacting()
                && Boolean.getBoolean("stellarascent.hugeClientImpactAutopilot")
                && now % 40L == 0L
        ) {
            StellarAscent.LOGGER.info(
                "IMPACT CONTROL: offset={} relative={} gravity={} demand={} achieved={} angular={} spin={} forward={} error={}",
                destination,
                v,
                g,
                wanted,
                result.linear(),
                angular,
                spin,
                forward,
                result.error()
            );
        }
        // The estimate is refreshed on the first pass, when the clock goes back, or every 10
        // ticks.
        if (now < plan.etaTick
            || plan.etaTick == Long.MIN_VALUE
            || now - plan.etaTick >= 10L) {
            double initialTurn = settling
                ? TravelBraking.turnSeconds(
                    actuators,
                    model.groups(),
                    primary,
                    facing,
                    spin
                )
                : 0.0;
            // Launch has no arrival time; impact uses accelerating travel with forward thrust plus
            // gravity along the axis; otherwise the guided model runs.
            plan.eta = departure != null
                ? Double.POSITIVE_INFINITY
                : navigation.impacting()
                ? FlightEta.accelerating(
                    destination.length(),
                    v.dot(axis),
                    Math.max(0.0, forward + g.dot(axis))
                )
                : FlightEta.guided(
                    plan.approach,
                    destination,
                    v,
                    g,
                    etaForward,
                    etaBrake,
                    etaScale,
                    etaBias,
                    etaDelay,
                    Double.isFinite(initialTurn) ? initialTurn : 0.0,
                    etaTurn
                );
            plan.etaTick = now;
        }
        // Counts down 0.05 s per tick between refreshes: 30 s computed at tick 100 reads 29.7 at
        // tick 106.
        navigation.estimatedArrival(
            Double.isFinite(plan.eta)
                ? Math.max(0.0, plan.eta - (now - plan.etaTick) * 0.05)
                : Double.POSITIVE_INFINITY
        );
        // Phase priority: missing brakes (outside impact), then despinning, then turning or
        // aligning, then the approach's phase.
        apply(
            assist,
            writer,
            model,
            actuators,
            engines,
            wanted,
            angular,
            result,
            !navigation.impacting() && brakeLimit < 1.0e-8
                ? "NO BRAKES"
                : plan.recovery.active()
                    ? "DESPINNING"
                    : settling
                    ? mainStopping ? "BRAKE TURNING" : "ALIGNING"
                    : demand.phase(),
            peak
        );
    }

    /**
     * Up direction in scene space and the height still to climb to the outer atmosphere.
     */
    private record Departure(Vector3d up, double clearance) {}

    /** Launch data while the ship is still below the outer atmosphere of the surface it stands on, else null. */
    private static Departure departure(ServerSubLevel root, Vector3dc offset) {
        // No frame, freefall or a remote patch means the ship is not standing on a surface.
        HugeSurfaceFrame frame = SpaceNavigation.frame(root);
        if (frame == null || frame.freefall() || frame.patch().remote()) {
            return null;
        }
        CubeSurface surface = frame.patch().surface();
        // A destination nearer than half the surface half-extent also gives no departure.
        if (new Vector3d(offset).length() < surface.halfExtent() * 0.5) {
            return null;
        }
        Vector3d at = root.logicalPose().transformPosition(
            new Vector3d(root.getMassTracker().getCenterOfMass())
        );
        CubeSurface.Point address =
            surface.fromBody(frame.sceneToBody(at));
        int planet = (int) surface.body();
        if (!UniverseRegistry.valid(planet)) {
            return null;
        }
        UniverseRegistry.Entry entry =
            UniverseRegistry.entry(planet);
        UniverseSavedData saved =
            UniverseSavedData.get(root.getLevel());
        // Airless planets use a fixed height of 512; others use the atmosphere model's outer
        // altitude.
        double height = PlanetEnvironment.of(entry.spec()).airless()
            ? 512.0
            : AtmosphereModel.outerAltitude(
                PlanetEnvironment.of(entry.spec()),
                StellarClimate.gravity(entry.spec()),
                StellarClimate.temperature(saved, entry),
                surface.halfExtent()
            );
        if (address.height() >= height) {
            return null;
        }
        // Up is the face's local +Y rotated into the scene; clearance is the remaining height:
        // outer height 300 at height 120 leaves 180.
        return new Departure(
            frame.bodyToSceneRotation()
                .transform(address.face().toBody(0.0, 1.0, 0.0)),
            height - address.height()
        );
    }

    /**
     * Sums, over groups, each group's best positive projection on the axis; actions pointing away
     * count 0, so an axis with no support yields 0.
     */
    private static double capacity(
        List<ThrusterAllocator.Actuator> actuators,
        int groups,
        Vector3dc axis
    ) {
        double[] byGroup = new double[groups];
        for (ThrusterAllocator.Actuator action : actuators) {
            byGroup[action.engine()] = Math.max(
                byGroup[action.engine()],
                Math.max(0.0, action.linear().dot(axis))
            );
        }
        return Arrays.stream(byGroup).sum();
    }

    /**
     * Turns solved throttles into pressed keys per control group, stores them as the writer's
     * command for this tick, and reports the phase.
     */
    private static void apply(
        WiredPilot assist,
        LinkedTypewriterBlockEntity writer,
        PilotControlMap.Model model,
        List<ThrusterAllocator.Actuator> actuators,
        List<AbstractThrusterBlockEntity> engines,
        Vector3dc wanted,
        Vector3dc wantedAngular,
        ThrusterAllocator.Solution result,
        String phase,
        double peak
    ) {
        java.util.Map<Integer, PilotChordPulse> duty =
            pulse.computeIfAbsent(assist, a -> new HashMap<>());
        TreeSet<Integer> pressed = new TreeSet<>();
        for (int group = 0; group < model.groups(); group++) {
            // Actions sharing the same key chord within a group are merged by summing their
            // throttles.
            LinkedHashMap<Set<Integer>, Double> mix = new LinkedHashMap<>();
            for (int i = 0; i < actuators.size(); i++) {
                if (actuators.get(i).engine() == group) {
                    mix.merge(model.actions().get(i).keys(), result.throttle()[i], Double::sum);
                }
            }
            int best = -1;
            double amount = 0.0;
            for (int i = 0; i < actuators.size(); i++) {
                if (actuators.get(i).engine() == group) {
                    amount += result.throttle()[i];
                    if (best < 0 || result.throttle()[i] > result.throttle()[best]) {
                        best = i;
                    }
                }
            }
            // The minimum press time comes from the slowest engine bound to the group's strongest
            // action, at least 1 tick.
            int minimum = 1;
            if (best >= 0) {
                for (PilotControlMap.Binding binding : model.bindings()) {
                    if (!Collections.disjoint(
                        binding.throttle(),
                        model.actions().get(best).keys()
                    )) {
                        minimum = Math.max(
                            minimum,
                            binding.engine().isCreative()
                                ? vector(binding.engine()) ? 3 : 1
                                : 10
                        );
                    }
                }
            }
            pressed.addAll(duty.computeIfAbsent(group, k -> new PilotChordPulse())
                .step(mix, minimum));
        }

        // Replaces the empty claim made in connect() with the keys to hold.
        next.put(writer, new WriterCommand(assist, Set.copyOf(pressed)));
        String keys = pressed.stream().map(ThrusterAutopilot::keyName).collect(Collectors.joining(" "));
        boolean orbit = phase.startsWith("ORBIT");
        // NO THRUST when peak is nearly zero. LIMITED when linear or angular error exceeds its
        // tolerance: outside orbit, wanting 2 tolerates max(0.5, 1.4) = 1.4.
        phase = peak < 1.0e-8
            ? "NO THRUST"
            : result.error() > Math.max(orbit ? 0.05 : 0.5, wanted.length() * (orbit ? 0.25 : 0.7))
                || result.angular().distance(wantedAngular)
                    > Math.max(orbit ? 0.015 : 0.03, wantedAngular.length() * (orbit ? 0.25 : 0.7))
                ? "LIMITED"
                : phase;
        assist.autopilotTelemetry(phase, engines.size(), keys);
    }

    /**
     * Named keys for space and arrows, printable ASCII codes as their character, anything else as
     * K plus the code: 65 gives "A", 256 gives "K256".
     */
    public static String keyName(int key) {
        return key == GLFW.GLFW_KEY_SPACE
            ? "SPACE"
            : key == GLFW.GLFW_KEY_UP
                ? "UP"
                : key == GLFW.GLFW_KEY_DOWN
                    ? "DOWN"
                    : key == GLFW.GLFW_KEY_LEFT
                        ? "LEFT"
                        : key == GLFW.GLFW_KEY_RIGHT
                            ? "RIGHT"
                            : key >= GLFW.GLFW_KEY_SPACE && key < 127
                                ? Character.toString((char) key)
                                : "K" + key;
    }

    /**
     * Releases writers still present and clears all state, so the next tick starts with no claims,
     * caches or plans.
     */
    public static void reset() {
        for (LinkedTypewriterBlockEntity writer : controlled.keySet()) {
            if (!writer.isRemoved()) {
                ((AutopilotTypewriter) writer).stellar$link(null, Set.of());
            }
        }
        controlled.clear();
        next.clear();
        inventories.clear();
        models.clear();
        pulse.clear();
        plans.clear();
        holds.clear();
        orbitRecoveries.clear();
    }

    /**
     * Static-only holder; never instantiated.
     */
    private ThrusterAutopilot() {}
}
