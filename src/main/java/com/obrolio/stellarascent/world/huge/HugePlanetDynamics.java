/*
 * Turns impulses from physics bodies on huge-planet surface patches into changes to the planet's
 * orbit and spin, and runs the staff drag and lock controls that pin a planet's position and
 * orientation. register stores each patch body's frame in a static map. impulse and impulseAt
 * rotate contact impulses into planet-body totals in a second static map. tick drains those totals
 * through a per-planet budget, then applies active drags, then reapplies locks. Spins, budgets,
 * locks and drags are per-level SavedData state, and spin samples and staff states are sent to the
 * players in the affected system.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.HugeSpinPacket;
import com.obrolio.stellarascent.network.HugeStaffStatePacket;
import com.obrolio.stellarascent.universe.CelestialSpin;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Shared server authority for cube-surface body impulses and staff transport. */
public final class HugePlanetDynamics extends SavedData {
    /**
     * Cap on the length of the linear velocity that a staff drag writes, releases or publishes;
     * bounded scales any longer vector down to this length.
     */
    private static final double MAX_STAFF_LINEAR_AU_PER_SECOND = 2.0e-7D;
    /**
     * Looser cap, used only when drag captures the body's velocity on the first call for a planet,
     * so its prior motion survives unless it is extreme.
     */
    private static final double MAX_SAFE_BASE_AU_PER_SECOND = 1.0e-4D;
    /**
     * 240 degrees in radians, about 4.19; caps staff spin, the captured base spin, release spin
     * and published spin.
     */
    private static final double MAX_STAFF_ANGULAR_PER_SECOND = Math.toRadians(240.0D);
    /**
     * Per surface-body frame: the planet index, the rotation from patch to planet-body
     * coordinates, the body's centre of mass in planet-body coordinates, and whether the patch was
     * registered as paused.
     */
    private record ForceFrame(int planet, Quaterniond patchToBody, Vector3d center, boolean paused) {}
    /**
     * Keyed by sublevel UUID and static, so it is shared by every level and emptied only by
     * forget, a non-finite register or reset.
     */
    private static final Map<UUID, ForceFrame> FRAMES = new ConcurrentHashMap<>();
    /**
     * Per-planet impulse totals written by impulse and drained by tick; compute and
     * computeIfPresent keep the create, add and drain steps atomic per key.
     */
    private static final Map<Integer, Impulse> IMPULSES = new ConcurrentHashMap<>();

    /**
     * add and take are synchronized, so a take never sees half an add; take returns copies and
     * then zeroes the sums.
     */
    private static final class Impulse {
        final Vector3d linear = new Vector3d(); final Vector3d angular = new Vector3d();
        synchronized void add(Vector3d j, Vector3d t) { linear.add(j); angular.add(t); }
        synchronized Vector3d[] take() { Vector3d[] out = {new Vector3d(linear), new Vector3d(angular)}; linear.zero(); angular.zero(); return out; }
    }

    /**
     * A locked planet has this position and orientation rewritten with zero velocity at the end of
     * every tick.
     */
    private record Lock(Vec3 position, Quaterniond orientation) {}
    /**
     * tick is the player's tickCount at the latest drag call; the base velocities are captured
     * when the player first drags this planet and are reused at release.
     */
    private record Drag(java.util.UUID player, int planet, Vec3 center, Quaterniond orientation, int tick, Vec3 baseVelocity, Vector3d baseAngularVelocity) {}
    /**
     * Per-planet spin overrides; a planet without an entry falls back to the UniverseFrames
     * orientation and angular velocity.
     */
    private final Map<Integer, BodySpinState> spins = new HashMap<>();
    /**
     * Per-planet velocity and spin deltas kept until their budget reports ready; they are saved so
     * they survive a restart.
     */
    private final Map<Integer, PlanetImpulseBudget> residuals = new HashMap<>();
    private final Map<Integer, Lock> locks = new HashMap<>();
    /**
     * One drag per player, keyed by player UUID; drag refuses a planet that another player already
     * holds.
     */
    private final Map<java.util.UUID, Drag> drags = new HashMap<>();
    /**
     * True once the stored spin ticks are on the celestial clock; load reads false from saves
     * without the key, which makes get shift the ticks once.
     */
    private boolean simulationClock = true;
    private boolean startingDaySet;

    /**
     * Loads or creates the data, then converts old saves: every spin tick moves by
     * celestialTick(now) minus now. For example, if the celestial tick runs 500 ahead, a spin
     * stored at tick 1000 becomes 1500.
     */
    public static HugePlanetDynamics get(ServerLevel level) {
        HugePlanetDynamics data = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HugePlanetDynamics::new, (tag, registries) -> load(tag)),
                "stellar_huge_dynamics_v1");
        if (!data.simulationClock) {
            double offset = spinTick(level, level.getGameTime()) - level.getGameTime();
            data.spins.replaceAll((id, spin) -> new BodySpinState(spin.tick() + offset,
                    spin.orientation(), spin.velocity()));
            data.simulationClock = true;
            data.setDirty();
        }
        return data;
    }

    /**
     * Maps a game tick onto the celestial clock that every stored BodySpinState tick uses.
     */
    private static double spinTick(ServerLevel level, double tick) {
        return UniverseSavedData.get(level).celestialTick(tick);
    }

    /** Aligns each new Aster's morning with its already-seeded star once. */
    public void startingDay(ServerLevel level, int planet) {
        // Runs at most once per save and only for planet 0; the flag is set before the name and
        // existing-spin checks, so a failed check is never retried.
        if (startingDaySet || planet != 0) {
            return;
        }
        startingDaySet = true;
        setDirty();
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        if (!entry.spec().name().equals("Aster") || spins.containsKey(planet)) {
            return;
        }
        UniverseSavedData saved = UniverseSavedData.get(level);
        long tick = level.getGameTime();
        var sun = CollisionPhysics.position(saved.bodyNow(entry.system(), 0, tick))
                .subtract(CollisionPhysics.position(saved.bodyNow(entry.system(), entry.body(), tick)));
        // A zero star-to-planet vector gives no direction to face, so the default spin stays.
        if (sun.lengthSqr() < 1.0e-20D) { return; }
        CelestialSpin spin = UniverseFrames.spin(saved.catalog().system(entry.system()), entry.body());
        double time = spinTick(level, tick);
        var body = saved.bodyNow(entry.system(), entry.body(), tick);
        var star = saved.bodyNow(entry.system(), 0, tick);
        Vector3d radial = vector(CollisionPhysics.position(body).subtract(CollisionPhysics.position(star)));
        Vector3d tangent = vector(CollisionPhysics.velocity(body).subtract(CollisionPhysics.velocity(star)));
        // radial × tangent is the orbit normal, from position and velocity relative to the star; Y
        // is passed as the surface up axis.
        spins.put(planet, StartingMorning.dawn(spin, time, vector(sun), radial.cross(tangent), new Vector3d(0.0D, 1.0D, 0.0D)));
        for (ServerPlayer player : level.players()) { send(player); }
    }

    /**
     * With the huge format off, the raw tick goes to UniverseFrames unchanged; with it on, the
     * tick is first mapped to celestial time.
     */
    public static Quaterniond orientation(ServerLevel level, int planet, double tick) {
        if (!HugeWorldFormat.enabled(level)) {
            return UniverseFrames.surfaceToCosmic(planet, tick);
        }
        BodySpinState state = get(level).spins.get(planet);
        double time = spinTick(level, tick);
        return state == null ? UniverseFrames.surfaceToCosmic(planet, time) : state.at(time);
    }

    /**
     * Same lookup as orientation, but the caller must pass a tick that is already on the celestial
     * clock.
     */
    public Quaterniond orientationAt(int planet, double celestialTick) {
        BodySpinState state = spins.get(planet);
        return state == null ? UniverseFrames.surfaceToCosmic(planet, celestialTick) : state.at(celestialTick);
    }

    public static Vec3 angularVelocity(ServerLevel level, int planet) {
        BodySpinState state = HugeWorldFormat.enabled(level) ? get(level).spins.get(planet) : null;
        return state == null ? UniverseFrames.angularVelocity(planet) : vec(state.velocity());
    }

    /**
     * The centre of mass is taken relative to the minimum block corner of the plot's centre chunk,
     * at y 0, then moved into planet-body space by the patch. A non-finite mass centre drops the
     * frame, so later impulses for that body are consumed and discarded.
     */
    public static void register(ServerSubLevel body, CubeSurface.Patch patch, boolean paused) {
        ChunkPos center = body.getPlot().getCenterChunk();
        var com = body.getMassTracker().getCenterOfMass();
        if (!com.isFinite()) { FRAMES.remove(body.getUniqueId()); return; }
        FRAMES.put(body.getUniqueId(), new ForceFrame(Math.toIntExact(patch.surface().body()),
                patch.orientation(), patch.toBody(new Vector3d(com).sub(
                center.getMinBlockX(), 0.0D, center.getMinBlockZ())), paused));
    }

    public static void forget(UUID body) { FRAMES.remove(body); }

    /**
     * false only for bodies that are not huge-surface patches, leaving them to the caller; true
     * means consumed, even when it is discarded for a missing or paused frame, non-finite values
     * or zero size.
     */
    public static boolean impulse(PhysicsPipelineBody nativeBody, Vector3dc linear, Vector3dc torque) {
        if (!(nativeBody instanceof ServerSubLevel body)) { return false; }
        CompoundTag tag = body.getUserDataTag();
        if (tag == null || !tag.getBoolean("StellarHugeSurfacePatch")) { return false; }
        ForceFrame f = FRAMES.get(body.getUniqueId());
        if (f == null || f.paused || tag.getBoolean("HugeSimulationPaused")) { return true; }
        Vector3d j = f.patchToBody.transform(new Vector3d(linear));
        // The lever term moves the torque to the planet centre: an impulse (0,0,1) at centre
        // (10,0,0) adds (10,0,0)×(0,0,1) = (0,-10,0).
        Vector3d t = f.patchToBody.transform(new Vector3d(torque)).add(new Vector3d(f.center).cross(j));
        if (!j.isFinite() || !t.isFinite()) { return true; }
        if (j.lengthSquared() + t.lengthSquared() == 0.0D) { return true; }
        IMPULSES.compute(f.planet, (id, total) -> {
            if (total == null) total = new Impulse();
            total.add(j, t); return total;
        });
        return true;
    }

    /**
     * Turns a point impulse into a linear impulse plus the torque (point − centre of mass) ×
     * impulse, then uses the same path as impulse.
     */
    public static boolean impulseAt(PhysicsPipelineBody nativeBody, Vector3dc point,
            Vector3dc impulse) {
        if (!(nativeBody instanceof ServerSubLevel body)) { return false; }
        CompoundTag tag = body.getUserDataTag();
        if (tag == null || !tag.getBoolean("StellarHugeSurfacePatch")) { return false; }
        return impulse(nativeBody, impulse, new Vector3d(point)
                .sub(body.getMassTracker().getCenterOfMass()).cross(impulse));
    }


/**
 * Returns the stored spin, or a default built from UniverseFrames at the given tick; the default
 * is not stored here.
 */
private BodySpinState current(int planet, double tick) {
    BodySpinState existing = spins.get(planet);
    return existing != null ? existing
            : new BodySpinState(tick, UniverseFrames.surfaceToCosmic(planet, tick),
            vector(UniverseFrames.angularVelocity(planet)));
}

/**
 * Uses the planet's orbital mass and the half extent of its huge-scale terrain.
 */
public static PlanetInertia inertia(ServerLevel level, int planet) {
    UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
    OrbitalGravity.State s = UniverseSavedData.get(level).body(e.system(), e.body());
    return PlanetInertia.of(s.mass(), HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent());
}

/**
 * Each tick runs three steps in order: drain and apply impulses, follow the drags, then pin locked
 * planets, which overrides anything the earlier steps wrote for them.
 */
public void tick(ServerLevel level) {
    long tick = level.getGameTime(); UniverseSavedData saved = UniverseSavedData.get(level);
    double time = spinTick(level, tick);
    for (int planet : IMPULSES.keySet()) {
        AtomicReference<Vector3d[]> drained = new AtomicReference<>();
        // Returning null removes the entry while the drain runs under the map's per-key lock, so
        // an impulse that arrives later starts a fresh total.
        IMPULSES.computeIfPresent(planet, (id, total) -> {
            drained.set(total.take());
            return null;
        });
        Vector3d[] impulse = drained.get();
        // Impulses on a locked planet are drained and discarded.
        if (impulse == null || locks.containsKey(planet)
                || (impulse[0].lengthSquared() + impulse[1].lengthSquared()) == 0.0D) {
            continue;
        }
        UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
        OrbitalGravity.State state = saved.body(e.system(), e.body());
        if (state.mass() <= 0.0D) { continue; }
        var mass = inertia(level, planet);
        // The deltas are worked out in body space and then rotated into cosmic space by the
        // planet's current orientation.
        Quaterniond q = orientation(level, planet, tick);
        Vector3d dv = q.transform(mass.deltaVelocity(impulse[0]));
        Vector3d dw = q.transform(mass.deltaSpin(new Vector3d(),
                impulse[1], new Vector3d()));
        var budget = residuals.computeIfAbsent(planet, unused -> new PlanetImpulseBudget());
        budget.add(dv, dw);
        setDirty();
        // The deltas build up in the budget until ready accepts them against the current velocity,
        // converted to blocks, the angular velocity and the radius; until then they are kept and
        // saved.
        if (!budget.ready(vector(CollisionPhysics.velocity(state)).mul(
                WorldScale.HUGE.blocksPerAU()), vector(angularVelocity(level, planet)), mass.radius())) {
            continue;
        }
        // The linear budget is in blocks, so dividing by blocksPerAU converts it back, and the
        // orbital impulse is that velocity change times the mass.
        dv = budget.linear().div(WorldScale.HUGE.blocksPerAU());
        dw = budget.angular();
        budget.clear();
        if (dv.lengthSquared() > 0.0D) {
            saved.impulseAt(e.system(), e.body(), dv.x * state.mass(), dv.y * state.mass(),
                    dv.z * state.mass(), tick);
        }
        if (dw.lengthSquared() > 0.0D) {
            spins.put(planet, current(planet, time).kick(time, dw));
        }
    }
    var iterator = drags.values().iterator();
    while (iterator.hasNext()) {
        Drag d = iterator.next();
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(d.player);
        // A drag ends if the player is gone, loses staff permission, stops holding the staff, has
        // not called drag for more than 10 of its own ticks, or is in another system. A drag
        // stamped at tickCount 100 lasts through 110 and ends at 111.
        if (p == null || !ResearchService.staffAllowed(p) || !holdingStaff(p)
                || p.tickCount - d.tick > 10
                || UniverseTravel.system(p) != UniverseRegistry.entry(d.planet).system()) {
            iterator.remove(); publish(level, d, false); continue;
        }
        UniverseRegistry.Entry e = UniverseRegistry.entry(d.planet);
        OrbitalGravity.State s = saved.bodyNow(e.system(), e.body(), tick);
        if (s.mass() <= 0.0D) { iterator.remove(); publish(level, d, false); continue; }
        // The position is set straight to the target, and the capped StaffMotion velocity toward
        // it is what the orbit keeps.
        Vec3 v = bounded(StaffMotion.velocity(CollisionPhysics.position(s), d.center),
                MAX_STAFF_LINEAR_AU_PER_SECOND);
        saved.setBodyNow(e.system(), e.body(), CollisionPhysics.state(s.mass(), d.center, v), tick);
        BodySpinState spin = current(d.planet, time);
        // The orientation snaps to the target, and the spin that would reach it, capped, is stored
        // as the new angular velocity.
        Vector3d omega = bounded(StaffMotion.spin(spin.at(time), d.orientation),
                MAX_STAFF_ANGULAR_PER_SECOND);
        spins.put(d.planet, new BodySpinState(time, d.orientation, omega)); setDirty();
        publish(level, d, true);
    }
    for (var e : locks.entrySet()) {
        UniverseRegistry.Entry id = UniverseRegistry.entry(e.getKey());
        OrbitalGravity.State s = saved.body(id.system(), id.body());
        if (s.mass() <= 0.0D) { continue; }
        saved.setBodyNow(id.system(), id.body(), CollisionPhysics.state(s.mass(), e.getValue().position, Vec3.ZERO), tick);
        spins.put(e.getKey(), new BodySpinState(time, e.getValue().orientation, new Vector3d()));
    }
}

/**
 * True while at least one player is dragging any planet.
 */
public boolean dragging() { return !drags.isEmpty(); }

/**
 * Premultiplies the stored orientation by the portal rotation and rotates the spin axis and any
 * pending budget to match. It also clears the planet's lock and ends every drag on it.
 */
public void throughPortal(ServerLevel level, int planet, Quaterniond rotation) {
    double tick = spinTick(level, level.getGameTime());
    BodySpinState spin = current(planet, tick);
    spins.put(planet, new BodySpinState(tick, new Quaterniond(rotation).mul(spin.at(tick)),
            rotation.transform(spin.velocity())));
    locks.remove(planet);
    PlanetImpulseBudget pending = residuals.get(planet);
    if (pending != null) {
        Vector3d linear = rotation.transform(pending.linear()); Vector3d angular =
                rotation.transform(pending.angular()); pending.clear(); pending.add(linear, angular);
    }
    var iterator = drags.values().iterator();
    while (iterator.hasNext()) {
        Drag d = iterator.next();
        if (d.planet == planet) { iterator.remove(); publish(level, d, false); }
    }
    setDirty();
}

/**
 * Refusal publishes a not-held state built from this player's request; acceptance clears any lock,
 * and the first drag of all ticks UniverseSavedData with true. The base velocities are captured
 * only when this player was not already dragging this planet, so repeated calls keep the first
 * values.
 */
public void drag(ServerPlayer player, int planet, Vec3 target, Quaterniond rotation) {
    if (drags.values().stream().anyMatch(d -> d.planet == planet && !d.player.equals(player.getUUID()))) {
        player.displayClientMessage(Component.literal("Another player is holding this celestial body."), true);
        publish(player.serverLevel(), new Drag(player.getUUID(), planet, target, rotation,
                player.tickCount, Vec3.ZERO, new Vector3d()), false); return;
    }
    if (locks.remove(planet) != null) setDirty();
    if (drags.isEmpty()) UniverseSavedData.get(player.serverLevel()).tick(player.serverLevel().getGameTime(), true);
    Drag previous = drags.get(player.getUUID());
    UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
    UniverseSavedData data = UniverseSavedData.get(player.serverLevel());
    Vec3 baseVelocity = previous != null && previous.planet == planet ? previous.baseVelocity
            : bounded(CollisionPhysics.velocity(data.bodyNow(entry.system(), entry.body(),
            player.serverLevel().getGameTime())), MAX_SAFE_BASE_AU_PER_SECOND);
    Vector3d baseAngular = previous != null && previous.planet == planet
            ? new Vector3d(previous.baseAngularVelocity)
            : bounded(vector(angularVelocity(player.serverLevel(), planet)),
            MAX_STAFF_ANGULAR_PER_SECOND);
    drags.put(player.getUUID(), new Drag(player.getUUID(), planet, target, new Quaterniond(rotation),
            player.tickCount, baseVelocity, baseAngular));
}

/**
 * Puts the body at the last target. Its release velocity is the base velocity plus the capped
 * change from it: base (1e-5,0,0) and current (1.05e-5,0,0) give a 5e-7 change, capped to 2e-7, so
 * 1.02e-5.
 */
public void release(ServerPlayer p) {
    Drag d = drags.remove(p.getUUID()); if (d == null) return;
    ServerLevel level = p.serverLevel(); long tick = level.getGameTime();
    UniverseRegistry.Entry entry = UniverseRegistry.entry(d.planet);
    UniverseSavedData data = UniverseSavedData.get(level);
    OrbitalGravity.State state = data.bodyNow(entry.system(), entry.body(), tick);
    if (state.mass() > 0.0D && finite(d.baseVelocity)) {
        Vec3 releaseVelocity = d.baseVelocity.add(bounded(CollisionPhysics.velocity(state)
                .subtract(d.baseVelocity), MAX_STAFF_LINEAR_AU_PER_SECOND));
        data.setBodyNow(entry.system(), entry.body(), CollisionPhysics.state(
                state.mass(), d.center, releaseVelocity), tick);
        double time = spinTick(level, tick);
        current(d.planet, time);
        Vector3d releaseAngular = new Vector3d(d.baseAngularVelocity).add(bounded(
                vector(angularVelocity(level, d.planet)).sub(d.baseAngularVelocity),
                MAX_STAFF_ANGULAR_PER_SECOND));
        spins.put(d.planet, new BodySpinState(time, d.orientation, releaseAngular));
        setDirty();
    }
    // Players in the system get a not-held state even if the velocity and spin were left as they
    // were.
    publish(level, d, false);
}
/**
 * The packet carries the body's current position, capped velocity and spin; it goes only to
 * players in the planet's system.
 */
private void publish(ServerLevel level, Drag drag, boolean held) {
    UniverseRegistry.Entry e = UniverseRegistry.entry(drag.planet); long tick = level.getGameTime();
    OrbitalGravity.State state = UniverseSavedData.get(level).bodyNow(e.system(), e.body(), tick);
    HugeStaffStatePacket packet = new HugeStaffStatePacket(e.system(), drag.planet, tick,
            drag.player, held, CollisionPhysics.position(state),
            bounded(CollisionPhysics.velocity(state), MAX_STAFF_LINEAR_AU_PER_SECOND),
            new BodySpinState(spinTick(level, tick), orientation(level, drag.planet, tick),
            bounded(vector(angularVelocity(level, drag.planet)), MAX_STAFF_ANGULAR_PER_SECOND)));
    for (ServerPlayer p : level.players()) if (UniverseTravel.system(p) == e.system()) PacketDistributor.sendToPlayer(p, packet, new CustomPacketPayload[0]);
}

/**
 * When the player is holding this planet, the drag ends with the body at rest at its target. Then
 * the lock is toggled: an existing lock is removed, leaving the body where it was, or a new lock
 * is made from the drag target or, without a drag, the current position and orientation.
 */
public void toggleLock(ServerPlayer p, int planet) {
    UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
    Drag active = drags.get(p.getUUID());
    Drag drag = active != null && active.planet == planet ? drags.remove(p.getUUID()) : null;
    if (drag != null && drag.planet == planet) { UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
        OrbitalGravity.State current = data.bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
        if (current.mass() > 0.0D && finite(drag.center)) data.setBodyNow(e.system(), e.body(), CollisionPhysics.state(current.mass(), drag.center, Vec3.ZERO), p.serverLevel().getGameTime());
        publish(p.serverLevel(), drag, false); }
    if (locks.remove(planet) == null) {
        UniverseRegistry.Entry e = UniverseRegistry.entry(planet); OrbitalGravity.State s = data.bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
        long now = p.serverLevel().getGameTime();
        Quaterniond q = drag != null && drag.planet == planet ? new Quaterniond(drag.orientation) : orientation(p.serverLevel(), planet, now);
        Vec3 position = drag != null && drag.planet == planet ? drag.center : CollisionPhysics.position(s);
        if (s.mass() > 0.0D && finite(position)) {
            locks.put(planet, new Lock(position, q));
            data.setBodyNow(e.system(), e.body(), CollisionPhysics.state(s.mass(), position, Vec3.ZERO), now);
            spins.put(planet, new BodySpinState(spinTick(p.serverLevel(), now), q, new Vector3d()));
        }
    }
    setDirty();
}
/**
 * Sends the spin overrides for the player's current system; an empty list is still sent.
 */
public void send(ServerPlayer p) {
    int system = UniverseTravel.system(p); ArrayList<HugeSpinPacket.Sample> list = new ArrayList<>();
    for (var e : spins.entrySet()) if (UniverseRegistry.entry(e.getKey()).system() == system) list.add(new HugeSpinPacket.Sample(e.getKey(), e.getValue()));
    PacketDistributor.sendToPlayer(p, new HugeSpinPacket(system, list), new CustomPacketPayload[0]);
}
/**
 * Checks both hands for the item with namespace simulated and path creative_physics_staff.
 */
public static boolean holdingStaff(ServerPlayer p) {
    for (ItemStack stack : List.of(p.getMainHandItem(), p.getOffhandItem())) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id.getNamespace().equals("simulated") && id.getPath().equals("creative_physics_staff")) return true;
    }
    return false;
}

/**
 * Locks are saved inside their planet's spin entry, with the lock position only; load rebuilds the
 * lock orientation from that spin's orientation.
 */
@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
    tag.putBoolean("SimulationClock", simulationClock);
    tag.putBoolean("StartingDaySet", startingDaySet); var list = new ListTag();
    for (var entry : spins.entrySet()) {
        CompoundTag t = new CompoundTag(); t.putInt("Body", entry.getKey());
        writeSpin(t, entry.getValue()); Lock lock = locks.get(entry.getKey());
        if (lock != null) { t.putBoolean("Locked", true); t.putDouble("X", lock.position.x);
        t.putDouble("Y", lock.position.y); t.putDouble("Z", lock.position.z); }
        list.add(t);
    }
    tag.put("Spins", list);
    var pending = new ListTag();
    for (var entry : residuals.entrySet()) {
        CompoundTag t = new CompoundTag(); t.putInt("Body", entry.getKey());
        Vector3d dv = entry.getValue().linear(); Vector3d dw = entry.getValue().angular();
        t.putDouble("VX", dv.x); t.putDouble("VY", dv.y); t.putDouble("VZ", dv.z);
        t.putDouble("WX", dw.x); t.putDouble("WY", dw.y); t.putDouble("WZ", dw.z);
        pending.add(t);
    }
    tag.put("ResidualMomentum", pending);
    return tag;
}

/**
 * A missing StartingDaySet reads as true, so older saves never get a starting-day alignment. A
 * missing SimulationClock reads false and triggers the tick shift in get. 10 is the NBT compound
 * tag type.
 */
static HugePlanetDynamics load(CompoundTag tag) {
    HugePlanetDynamics result = new HugePlanetDynamics();
    result.startingDaySet = !tag.contains("StartingDaySet") || tag.getBoolean("StartingDaySet");
    result.simulationClock = tag.getBoolean("SimulationClock");
    for (Tag raw : tag.getList("Spins", 10)) {
        CompoundTag t = (CompoundTag) raw; int id = t.getInt("Body");
        // Negative ids and repeated ids make the whole load fail instead of being skipped.
        if (id < 0 || result.spins.containsKey(id))
            throw new IllegalArgumentException("Invalid saved spin address");
        BodySpinState state = readSpin(t); result.spins.put(id, state);
        if (t.getBoolean("Locked")) {
            Vec3 position = new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
            if (!Double.isFinite(position.lengthSqr()))
                throw new IllegalArgumentException("Invalid saved physics lock");
            result.locks.put(id, new Lock(position, state.orientation()));
        }
    }
    for (Tag raw : tag.getList("ResidualMomentum", 10)) {
        CompoundTag t = (CompoundTag) raw;
        Vector3d dv = new Vector3d(t.getDouble("VX"), t.getDouble("VY"), t.getDouble("VZ"));
        Vector3d dw = new Vector3d(t.getDouble("WX"), t.getDouble("WY"), t.getDouble("WZ"));
        // Residual entries are checked for finite vectors, but the spin orientations and ticks are
        // loaded without a check.
        if (t.getInt("Body") < 0 || !dv.isFinite() || !dw.isFinite())
            throw new IllegalArgumentException("Invalid residual momentum");
        PlanetImpulseBudget budget = new PlanetImpulseBudget(); budget.add(dv, dw);
        result.residuals.put(t.getInt("Body"), budget);
    }
    return result;
}
/**
 * writeSpin and readSpin must use the same keys; the spin's WX, WY and WZ share names with the
 * residual angular keys, but the two sit in separate lists.
 */
static void writeSpin(CompoundTag t, BodySpinState s) {
    Quaterniond q = s.orientation(); Vector3d w = s.velocity(); t.putDouble("Tick", s.tick());
    t.putDouble("QX", q.x); t.putDouble("QY", q.y); t.putDouble("QZ", q.z); t.putDouble("QW", q.w);
    t.putDouble("WX", w.x); t.putDouble("WY", w.y); t.putDouble("WZ", w.z);
}
static BodySpinState readSpin(CompoundTag t) { return new BodySpinState(t.getDouble("Tick"),
        new Quaterniond(t.getDouble("QX"), t.getDouble("QY"), t.getDouble("QZ"), t.getDouble("QW")),
        new Vector3d(t.getDouble("WX"), t.getDouble("WY"), t.getDouble("WZ"))); }
/**
 * Clears only the static frame and impulse maps; per-level saved state is untouched.
 */
public static void reset() { FRAMES.clear(); IMPULSES.clear(); }

private static Vec3 vec(Vector3dc v) { return new Vec3(v.x(), v.y(), v.z()); }
private static Vector3d vector(Vec3 v) { return new Vector3d(v.x, v.y, v.z); }

/**
 * Null or non-finite input becomes zero; a longer vector is scaled down to the maximum, so (3,4,0)
 * with maximum 2 has length 5, factor 0.4, and becomes (1.2,1.6,0).
 */
private static Vec3 bounded(Vec3 value, double maximum) {
    if (value == null || !Double.isFinite(value.x) || !Double.isFinite(value.y)
            || !Double.isFinite(value.z)) {
        return Vec3.ZERO;
    }
    double length = value.length();
    return length <= maximum || length <= 1.0e-20D ? value : value.scale(maximum / length);
}

/**
 * Copies the input and never changes it; a non-finite vector becomes zero, and unlike the Vec3
 * version null is not handled.
 */
private static Vector3d bounded(Vector3d value, double maximum) {
    Vector3d result = new Vector3d(value);
    double length = result.length();
    if (!result.isFinite()) { return new Vector3d(); }
    if (length > maximum && length > 1.0e-20D) { result.mul(maximum / length); }
    return result;
}

/**
 * Also rejects vectors whose squared length reaches 1e16, which is a length of 1e8 or more.
 */
private static boolean finite(Vec3 v) {
    return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z) && v.lengthSqr() < 1.0e16D;
}
}
