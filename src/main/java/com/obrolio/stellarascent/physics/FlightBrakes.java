/*
 * Gathers each tick's brake commands per ship and measures the non-environmental force acting on
 * braked ships. Commands collect between beginCommands and endCommands in pending structures, then
 * are published as immutable snapshots in volatile fields. During physics, engine and endEngine
 * bracket a brake-owned thruster so that record and recordLinear total its impulses per body. step
 * then sums the queued force groups other than gravity, drag and lift, and subtracts those own
 * impulses. It stores the result in world space as a Drive, which drive() reads back. Each server
 * tick refreshes brake requests and block states, and server stop clears everything.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.FlightBrakeBlockEntity;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Tracks flight brake commands per ship and the non-environmental drive acting on braked ships. */
@EventBusSubscriber(modid = "stellarascent")
public final class FlightBrakes {
    /**
     * tick is the game time of the measurement and is used by drive() to judge staleness.
     */
    public record Drive(Vector3d force, Vector3d torque, long tick) {}

    /**
     * Only force groups in the sable namespace with these paths are left out of the drive.
     */
    private static final Set<String> ENVIRONMENTAL =
            Set.of("gravity", "drag", "lift", "balloon_lift");

    /**
     * These fields are replaced whole, never mutated, so a reader sees either the old snapshot or
     * the new one complete.
     */
    private static volatile Map<ServerSubLevel, Integer> powers = Map.of();
    private static volatile Set<AbstractThrusterBlockEntity> owned = Set.of();
    /**
     * Identity-based and unsynchronized; only the command phase touches it.
     */
    private static final Map<ServerSubLevel, Integer> pending = new IdentityHashMap<>();
    private static final Set<AbstractThrusterBlockEntity> pendingEngines =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<ServerSubLevel, Drive> drives = new ConcurrentHashMap<>();
    // Impulses from brake-owned engines, subtracted from the observed drive.
    private static final Map<ServerSubLevel, ForceTotal> ownImpulse = new ConcurrentHashMap<>();
    /**
     * Defaults to false, so impulses recorded outside an engine bracket are ignored.
     */
    private static final ThreadLocal<Boolean> autoEngine = ThreadLocal.withInitial(() -> false);

    public static void engine(AbstractThrusterBlockEntity engine) {
        // Membership is read from the owned snapshot at the time of the call.
        autoEngine.set(owned.contains(engine));
    }

    public static void endEngine() {
        // remove puts the flag back to its initial false.
        autoEngine.remove();
    }

    public static void record(ServerSubLevel body, Vector3dc point, Vector3dc impulse) {
        if (autoEngine.get()) {
            ownImpulse.computeIfAbsent(body, ignored -> new ForceTotal())
                    .applyImpulseAtPoint(body.getMassTracker(), point, impulse);
        }
    }

    public static void recordLinear(ServerSubLevel body, Vector3dc impulse) {
        if (autoEngine.get()) {
            ownImpulse.computeIfAbsent(body, ignored -> new ForceTotal()).applyLinearImpulse(impulse);
        }
    }

    public static void beginCommands() {
        pending.clear();
        pendingEngines.clear();
    }

    public static void command(FlightBrakeBlockEntity brake, ServerSubLevel body,
            List<AbstractThrusterBlockEntity> engines) {
        // Several brakes on one ship keep the strongest signal; for example, signals 5 and 12 give
        // 12.
        pending.merge(body, brake.signal(), Math::max);
        pendingEngines.addAll(engines);
    }

    public static void endCommands() {
        // Copies are published, so clearing pending at the next beginCommands leaves these
        // snapshots intact.
        powers = Map.copyOf(pending);
        owned = Set.copyOf(pendingEngines);
        // Drives are dropped for ships that are removed or no longer braking. Own impulses are
        // pruned only for removed ships, because step removes each body's entry itself.
        drives.keySet().removeIf(body -> body.isRemoved() || !powers.containsKey(body));
        ownImpulse.keySet().removeIf(ServerSubLevel::isRemoved);
    }

    /** Updates each loaded brake's redstone request and its powered block state. */
    public static void refresh(MinecraftServer server) {
        for (FlightBrakeBlockEntity brake : FlightBrakeBlockEntity.LOADED) {
            Level level = brake.getLevel();
            // Brakes belonging to a different server are skipped.
            if (!brake.isRemoved() && level != null && level.getServer() == server) {
                brake.request(level.getBestNeighborSignal(brake.getBlockPos()));
                SubLevel body = Sable.HELPER.getContaining(brake);
                // The brake lights only when every condition holds, checked left to right with
                // short-circuiting: autopilot mode, power available this tick, a writer
                // connection, a containing server ship, and no celestial protection on that ship.
                boolean lit = brake.autopilot()
                        && brake.power.available(level.getGameTime())
                        && AutopilotConnection.writer(brake) != null
                        && body instanceof ServerSubLevel ship
                        && !CelestialProtection.protectedBody(ship);
                // The block is written only when the lit state changes, with UPDATE_CLIENTS.
                if (brake.getBlockState().getValue(BlockStateProperties.POWERED) != lit) {
                    level.setBlock(brake.getBlockPos(),
                            brake.getBlockState().setValue(BlockStateProperties.POWERED, lit), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    public static int power(ServerSubLevel ship) {
        return powers.getOrDefault(ship, 0);
    }

    public static boolean active(ServerSubLevel ship) {
        return power(ship) > 0;
    }

    /**
     * A missing tag reads as not locked.
     */
    public static boolean staffLocked(ServerSubLevel ship) {
        CompoundTag tag = ship.getUserDataTag();
        return tag != null && tag.getBoolean("StellarStaffLocked");
    }

    public static Drive drive(ServerSubLevel body) {
        Drive drive = drives.get(body);
        // For example, a drive stored at tick 100 is returned at ticks 100 to 103. At tick 104 a
        // zero drive stamped with the current tick is returned instead.
        long now = body.getLevel().getGameTime();
        // Drives from the future or older than three ticks read as zero.
        return drive != null && now >= drive.tick && now - drive.tick <= 3L
                ? drive
                : new Drive(new Vector3d(), new Vector3d(), now);
    }

    public static void step(ServerSubLevel ship, RigidBodyHandle handle, double seconds) {
        // The impulse entry is removed before the active check, so impulses recorded for an
        // inactive ship never carry into a later step.
        ForceTotal own = ownImpulse.remove(ship);
        if (!active(ship) || seconds <= 0.0) {
            return;
        }
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        Object2ObjectMap<ForceGroup, QueuedForceGroup> groups = ship.getQueuedForceGroups();
        if (groups != null) {
            for (var entry : groups.entrySet()) {
                ResourceLocation key = ForceGroups.REGISTRY.getKey(entry.getKey());
                // A group with no registry key is counted as drive.
                if (key != null && key.getNamespace().equals("sable") && ENVIRONMENTAL.contains(key.getPath())) {
                    continue;
                }
                force.add(entry.getValue().getForceTotal().getLocalForce());
                torque.add(entry.getValue().getForceTotal().getLocalTorque());
            }
        }
        if (own != null) {
            force.sub(own.getLocalForce());
            torque.sub(own.getLocalTorque());
        }
        // The sums are in the ship's local frame; rotating by the logical orientation gives
        // world-space vectors.
        ship.logicalPose().orientation().transform(force);
        ship.logicalPose().orientation().transform(torque);
        // Dividing by the step length turns the per-step totals into a per-second rate.
        force.div(seconds);
        torque.div(seconds);
        // Magnitudes below 1e-7 are treated as exactly zero.
        if (force.length() < 1e-7) {
            force.zero();
        }
        if (torque.length() < 1e-7) {
            torque.zero();
        }
        // A non-finite result stores nothing, so the previous drive stays until it ages out after
        // three ticks.
        if (force.isFinite() && torque.isFinite()) {
            drives.put(ship, new Drive(force, torque, ship.getLevel().getGameTime()));
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        refresh(event.getServer());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        powers = Map.of();
        owned = Set.of();
        drives.clear();
        ownImpulse.clear();
        pending.clear();
        pendingEngines.clear();
        // Stop also empties the loaded-brake registry and resets ThrusterAutopilot.
        FlightBrakeBlockEntity.LOADED.clear();
        ThrusterAutopilot.reset();
    }

    private FlightBrakes() {}
}
