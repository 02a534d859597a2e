/*
 * Carries ship-against-rock and ship-against-planet hits, and explosions, into the orbital motion
 * of the asteroid or planet that was struck. Each server tick, publish rebuilds two snapshots that
 * step reads: rock proxies for every huge-ship frame, placed in that frame's scene coordinates,
 * and a mining list from the active asteroid scenes. step sweeps a ship's hull box against those
 * spheres, queues one debounced contact and clamps the ship's velocity. The next tick drains the
 * queue, rotates each impulse into cosmic axes and applies it to the rock or planet. Explosions
 * push nearby rocks and planets directly through blast, and all static state is cleared when the
 * server stops.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.physics.AsteroidHullContact;
import com.obrolio.stellarascent.physics.ImpactIgnition;
import com.obrolio.stellarascent.world.AntimatterBombs;
import com.obrolio.stellarascent.world.AstralImpactEffects;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.SweptBodyContact;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Converts transported and live hull contacts into their owner's orbital impulse. */
@EventBusSubscriber(modid = "stellarascent")
public final class DeflectionRuntime {
    /**
     * A rock as one scene sees it: center and velocity in scene coordinates, radius in blocks, the
     * rotation from scene to cosmic axes, and the units factor that CelestialDeflection.kick uses
     * to scale an impulse.
     */
    private record Proxy(AsteroidCatalog.Target rock, Vec3 center, Vec3 velocity, double radius,
            Quaterniond toCosmic, double units) {}

    /**
     * A pending impulse in scene axes. rock is null for planet contacts and planet is -1 for rock
     * contacts; closing is the approach speed along the contact normal, never negative.
     */
    private record Contact(ServerSubLevel ship, AsteroidCatalog.Target rock, int planet, Vec3 impulse,
            Vec3 point, double units, Quaterniond rotation, double closing) {}

    /**
     * Keyed by frame id, which step matches against the ship's StellarHugeShipWindow UUID. Both
     * snapshots are replaced whole with immutable copies, so a reader always sees one complete
     * publish.
     */
    private static volatile Map<UUID, List<Proxy>> PROXIES = Map.of();
    private static volatile List<Proxy> MINING = List.of();
    /**
     * Holds at most one pending contact per key until tick drains it.
     */
    private static final Map<Key, Contact> QUEUED = new ConcurrentHashMap<>();
    /**
     * Server tick at which each key last touched, used by queue to debounce. Entries older than 20
     * ticks are pruned in tick.
     */
    private static final Map<Key, Long> CONTACTS = new ConcurrentHashMap<>();
    /**
     * Seed of the most recent rock whose deflection succeeded; 0 after a server stop.
     */
    private static volatile long lastRockImpact;

    public static long lastRockImpact() { return lastRockImpact; }

    private static volatile UUID observed;
    private static volatile long observedSeed;
    private static volatile String observation = "no physics step";
    private static volatile double nearestObserved = Double.POSITIVE_INFINITY;
    private static final ConcurrentLinkedQueue<String> firstObserved = new ConcurrentLinkedQueue<>();

    /**
     * Allowed only when the stellarascent.hugeClientAntimatter system property is true, and
     * otherwise throws. Resets every observation field, so earlier samples are dropped.
     */
    public static void observe(UUID id, long seed) {
        if (!Boolean.getBoolean("stellarascent.hugeClientAntimatter")) {
            throw new IllegalStateException("Disposable deflection fixture only");
        }
        observed = id;
        observedSeed = seed;
        observation = "waiting for physics";
        nearestObserved = Double.POSITIVE_INFINITY;
        firstObserved.clear();
    }

    public static String observation() {
        return observation + " closest=" + nearestObserved + " first=" + firstObserved;
    }

    private static Vec3 vec(Vector3dc value) { return new Vec3(value.x(), value.y(), value.z()); }
    private static Vector3d vector(Vec3 value) { return new Vector3d(value.x, value.y, value.z); }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Iterates over a copy, and the conditional remove claims each entry once. Anything queued
        // during the loop waits for the next tick.
        for (Map.Entry<Key, Contact> entry : List.copyOf(QUEUED.entrySet())) {
            if (!QUEUED.remove(entry.getKey(), entry.getValue())) continue;
            Contact contact = entry.getValue();
            // Contacts from another server, a client level or a removed ship are dropped without
            // effect.
            if (!(contact.ship.getLevel() instanceof ServerLevel level)
                    || level.getServer() != event.getServer()
                    || contact.ship.isRemoved()) continue;
            UniverseSavedData data = UniverseSavedData.get(level);
            // queue stores the impulse in scene axes, so the saved scene-to-cosmic rotation is
            // applied before anything touches orbital state.
            Vec3 cosmic = UniverseTravel.rotate(contact.rotation, contact.impulse);
            // A rock contact falls through to the planet branch only if the rock no longer
            // resolves; since its planet is -1, nothing further is applied.
            if (contact.rock != null && applyRock(data, contact.rock, cosmic, contact.units, level.getGameTime())) {
                lastRockImpact = contact.rock.seed();
            } else if (contact.planet >= 0) {
                UniverseRegistry.Entry target = UniverseRegistry.entry(contact.planet);
                applyBody(data, target.system(), target.body(), cosmic, contact.units, level.getGameTime());
            }
            // Rock effects are emitted even when the deflection itself failed.
            if (contact.rock != null) {
                AstralImpactEffects.emit(level, contact.point, Vec3.ZERO, contact.closing, false, 1,
                        contact.ship, ImpactTarget.asteroid(contact.rock.system(), contact.rock.seed()));
            }
            // Detonation depends only on closing speed, and the cosmic direction is recomputed
            // from the stored impulse.
            if (ImpactIgnition.detonates(contact.closing)) {
                AntimatterBombs.impact(level, contact.ship, contact.point, contact.planet,
                        UniverseTravel.rotate(contact.rotation, contact.impulse).normalize(), contact.units);
            }
        }
        AntimatterBombs.tick(event.getServer());
        ServerLevel overworld = event.getServer().overworld();
        // publish runs after draining, so proxies that step reads on the following tick reflect
        // the deflections just applied.
        if (overworld != null) publish(overworld);
        long now = event.getServer().getTickCount();
        CONTACTS.entrySet().removeIf(entry -> now - entry.getValue() > 20L);
    }

    /**
     * Recomputed from the saved data on every call: each frame gets fragments from its system plus
     * nearby meteors, filtered twice by distance, deduplicated by seed and mapped into that
     * frame's scene.
     */
    public static void publish(ServerLevel level) {
        UniverseSavedData data = UniverseSavedData.get(level);
        double age = data.age(level.getGameTime());
        HashMap<UUID, List<Proxy>> next = new HashMap<>();
        for (HugeShipPhysics.Frame ship : HugeShipPhysics.frames(level)) {
            UniverseRegistry.Entry target = UniverseRegistry.entry(ship.planet());
            ArrayList<Proxy> targets = new ArrayList<>();
            Vec3 scenePosition = vec(ship.frame().localToScene(new Vector3d()));
            Vec3 cosmicCenter = toCosmic(data, ship, scenePosition, level.getGameTime());
            OrbitalGravity.State parent = data.bodyNow(target.system(), target.body(), level.getGameTime());
            // Time elapsed since the frame's reference age; it drives both spin and transport
            // drift.
            double seconds = age - ship.age();
            Vec3 omega = ship.omega();
            double rate = omega.length();
            // Rotates by -rate·seconds about the normalized omega axis, undoing the frame's spin;
            // below 1e-12 the identity is used so the axis division cannot blow up.
            Quaterniond spin = rate > 1.0e-12
                    ? new Quaterniond().rotationAxis(-rate * seconds, omega.x / rate, omega.y / rate, omega.z / rate)
                    : new Quaterniond();
            ArrayList<AsteroidCatalog.Target> candidates = new ArrayList<>();
            for (CelestialImpacts.Fragment fragment : data.impacts(target.system()).fragments()) {
                candidates.add(new AsteroidCatalog.Target(target.system(), fragment.id(),
                        fragment.terrainSeed(), fragment.radius() * 4.508364648312666E06,
                        fragment.material(), fragment.state()));
            }
            candidates.addAll(MeteorCatalog.nearby(data, target.system(), cosmicCenter, cosmicCenter));
            // Short-circuiting means only rocks that pass nearScene claim a seed. Fragments are
            // listed before meteors, so a fragment wins a seed clash.
            HashSet<Long> added = new HashSet<>();
            for (AsteroidCatalog.Target rock : candidates) {
                double rockRadius = WorldScale.HUGE.fromCompactBlocks(rock.radius());
                Vec3 position = rock.position(age);
                if (!nearScene(position, cosmicCenter, rockRadius) || !added.add(rock.seed())) continue;
                Vec3 center = toScene(ship, position, parent, seconds, spin);
                // A finer check in scene blocks after the coarse AU check: the rock's center must
                // lie within its radius plus 2,000,000 blocks of the frame origin.
                if (center.distanceToSqr(scenePosition) > Math.pow(rockRadius + 2_000_000.0, 2.0)) continue;
                // The rock's velocity relative to the frame rotating about the parent, minus the
                // frame's transport velocity, then turned into scene axes.
                Vec3 localVelocity = OrbitalField.relativeVelocity(rock.velocity(age), ship.omega(),
                        rock.position(age).subtract(ship.center()), CollisionPhysics.velocity(parent))
                        .subtract(vec(ship.frame().transportVelocity()));
                targets.add(new Proxy(rock, center, vec(ship.frame().relativeVelocityToScene(vector(localVelocity))),
                        rockRadius, ship.frame().sceneToCosmic(), WorldScale.HUGE.blocksPerAU()));
            }
            next.put(ship.id(), List.copyOf(targets));
        }
        PROXIES = Map.copyOf(next);
        ArrayList<Proxy> mining = new ArrayList<>();
        for (AsteroidScenes.Scene scene : AsteroidScenes.active()) {
            // Skips scenes that are not ready, have no target, belong to another level or have a
            // removed body.
            if (!scene.ready || scene.target == null || scene.body.getLevel() != level || scene.body.isRemoved()) continue;
            // Re-resolving from the catalog picks up earlier deflections, and the fresh target is
            // written back to the scene.
            AsteroidCatalog.Target live = AsteroidCatalog.find(data,
                    scene.target.system(), scene.target.id(), scene.target.seed());
            if (live == null) continue;
            scene.target = live;
            // Mining scenes have zero velocity and an identity rotation, so blast impulses are
            // passed on without any rotation. Units are divided by the scene scale.
            mining.add(new Proxy(live, scene.center(), Vec3.ZERO, scene.radius, new Quaterniond(),
                    (data.hugeWorld() ? WorldScale.HUGE.blocksPerAU() : 4.508364648312666E06) / scene.scale));
        }
        MINING = List.copyOf(mining);
    }

    /**
     * Looks the rock up again by system, id and seed, and returns false if it is gone. Otherwise
     * the impulse is turned into a velocity change for the rock's mass and the result of
     * deflectRock is returned.
     */
    public static boolean applyRock(UniverseSavedData data, AsteroidCatalog.Target request, Vec3 cosmicImpulse,
            double units, long tick) {
        AsteroidCatalog.Target target = AsteroidCatalog.find(data,
                request.system(), request.id(), request.seed());
        if (target == null) return false;
        return data.deflectRock(target, CelestialDeflection.kick(cosmicImpulse, target.state().mass(), units), tick);
    }

    /**
     * Builds the parent state and inverse spin for the given tick, then delegates to the private
     * overload.
     */
    public static Vec3 toScene(UniverseSavedData data, HugeShipPhysics.Frame ship, Vec3 cosmic, long tick) {
        UniverseRegistry.Entry target = UniverseRegistry.entry(ship.planet());
        OrbitalGravity.State parent = data.bodyNow(target.system(), target.body(), tick);
        double seconds = data.age(tick) - ship.age();
        Vec3 omega = ship.omega();
        double rate = omega.length();
        Quaterniond invertSpin = rate > 1.0e-12
                ? new Quaterniond().rotationAxis(-rate * seconds, omega.x / rate, omega.y / rate, omega.z / rate)
                : new Quaterniond();
        return toScene(ship, cosmic, parent, seconds, invertSpin);
    }

    /**
     * Exact inverse of toCosmic: subtract the parent position and transport drift, undo the spin,
     * re-add the frame center, then convert AU to scene.
     */
    private static Vec3 toScene(HugeShipPhysics.Frame ship, Vec3 cosmic, OrbitalGravity.State parent,
            double seconds, Quaterniond invertSpin) {
        Vec3 local = cosmic.subtract(CollisionPhysics.position(parent))
                .subtract(vec(ship.frame().transportVelocity()).scale(seconds));
        local = UniverseTravel.rotate(invertSpin, local);
        return vec(ship.frame().auToScene(vector(local.add(ship.center()))));
    }

    /**
     * A cheap AU-space filter. For example, a rock of radius 1,000 blocks passes within (2,001,002
     * / blocksPerAU) AU of the frame center.
     */
    static boolean nearScene(Vec3 position, Vec3 cosmicCenter, double rockRadius) {
        double reach = (rockRadius + 2_000_002.0) / WorldScale.HUGE.blocksPerAU();
        return position.distanceToSqr(cosmicCenter) <= reach * reach;
    }

    /**
     * Scene to AU relative to the frame center, spun forward by +rate·seconds, then shifted by the
     * parent position and transport drift.
     */
    static Vec3 toCosmic(UniverseSavedData data, HugeShipPhysics.Frame ship, Vec3 scenePosition, long tick) {
        UniverseRegistry.Entry target = UniverseRegistry.entry(ship.planet());
        OrbitalGravity.State parent = data.bodyNow(target.system(), target.body(), tick);
        double seconds = data.age(tick) - ship.age();
        Vec3 local = vec(ship.frame().sceneToAU(vector(scenePosition))).subtract(ship.center());
        Vec3 omega = ship.omega();
        double rate = omega.length();
        if (rate > 1.0e-12) {
            Quaterniond spin = new Quaterniond().rotationAxis(
                    rate * seconds, omega.x / rate, omega.y / rate, omega.z / rate);
            local = UniverseTravel.rotate(spin, local);
        }
        return local.add(CollisionPhysics.position(parent))
                .add(vec(ship.frame().transportVelocity()).scale(seconds));
    }

    /**
     * Bodies with no mass are ignored. Position is kept and only the velocity receives the kick.
     */
    public static void applyBody(UniverseSavedData data, int system, int body, Vec3 cosmicImpulse,
            double units, long tick) {
        OrbitalGravity.State state = data.bodyNow(system, body, tick);
        if (state.mass() <= 0.0) return;
        data.setBodyNow(system, body, CollisionPhysics.state(state.mass(), CollisionPhysics.position(state),
                CollisionPhysics.velocity(state).add(CelestialDeflection.kick(cosmicImpulse, state.mass(), units))), tick);
    }

    /**
     * Silently does nothing when no solar frame contains the ship.
     */
    public static void planetContact(ServerSubLevel ship, int planet, Vector3dc relativeVelocity, Vector3dc normal) {
        HugeShipPhysics.Frame frame = HugeShipPhysics.solarFrame(ship.getLevel(),
                vec(ship.logicalPose().position()), ship);
        if (frame == null) return;
        UniverseRegistry.Entry target = UniverseRegistry.entry(planet);
        double bodyMass = target.spec().mass();
        Pose3d pose = ship.logicalPose();
        BoundingBox3ic bounds = ship.getPlot().getBoundingBox();
        double deepest = Double.POSITIVE_INFINITY;
        // Bounds are inclusive block coordinates, hence max+1. All eight corners are projected
        // onto the normal, and the lowest offset marks the deepest point. For example, offsets of
        // -2 and +3 give deepest = -2, so the point sits two blocks against the normal from the
        // pose position.
        for (double x : new double[] { bounds.minX(), bounds.maxX() + 1.0 }) {
            for (double y : new double[] { bounds.minY(), bounds.maxY() + 1.0 }) {
                for (double z : new double[] { bounds.minZ(), bounds.maxZ() + 1.0 }) {
                    Vector3d world = pose.transformPosition(new Vector3d(x, y, z));
                    deepest = Math.min(deepest, new Vector3d(world).sub(pose.position()).dot(normal));
                }
            }
        }
        Vec3 point = vec(pose.position()).add(vec(normal).scale(deepest));
        // Closing is the approach speed along the normal: relative (0,-5,0) with normal (0,1,0)
        // gives 5, and a separating velocity gives 0.
        queue(ship, null, planet, CelestialDeflection.impact(vec(relativeVelocity), vec(normal),
                ship.getMassTracker().getMass(), bodyMass), point,
                WorldScale.HUGE.blocksPerAU(), frame.frame().sceneToCosmic(), Math.max(0.0, -relativeVelocity.dot(normal)));
    }

    private static void queue(ServerSubLevel ship, AsteroidCatalog.Target rock, int planet,
            Vec3 impulse, Vec3 point, double units, Quaterniond toCosmic, double closing) {
        // Impulses under 1e-6 in length are discarded.
        if (impulse.lengthSqr() < 1.0e-12) return;
        // Planet contacts use seed 0 in the key.
        Key key = new Key(ship.getUniqueId(), rock == null ? 0L : rock.seed(), planet);
        long tick = ship.getLevel().getServer().getTickCount();
        // The timestamp refreshes on every touch, so a contact repeated each tick queues only
        // once. Touches at ticks 100, 101 and 102 queue once; the next queues at 106, since
        // 106-102 > 3.
        Long previous = CONTACTS.put(key, tick);
        if (previous == null || tick - previous > 3L) {
            // putIfAbsent keeps the first pending contact. The rotation is copied so the stored
            // contact does not share the caller's quaternion.
            QUEUED.putIfAbsent(key, new Contact(ship, rock, planet, impulse, point, units, new Quaterniond(toCosmic), closing));
        }
    }

    public static void step(ServerSubLevel ship, RigidBodyHandle handle, double seconds) {
        CompoundTag userData = ship.getUserDataTag();
        // Ships tagged with a window UUID use that frame's proxies, and all other ships use the
        // mining list.
        List<Proxy> targets = userData != null && userData.hasUUID("StellarHugeShipWindow")
                ? PROXIES.getOrDefault(userData.getUUID("StellarHugeShipWindow"), List.of())
                : MINING;
        if (ship.getUniqueId().equals(observed)) {
            observation = "rocks=" + targets.size() + " window="
                    + (userData == null ? null : userData.getUUID("StellarHugeShipWindow"))
                    + " published=" + PROXIES.keySet();
        }
        if (targets.isEmpty()) return;
        Pose3d pose = SubLevelPhysicsSystem.require(ship.getLevel()).getPipeline()
                .readPose(ship, new Pose3d(ship.logicalPose()));
        Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        BoundingBox3ic bounds = ship.getPlot().getBoundingBox();
        // Center of the block bounding box, in world space.
        Vec3 shipPoint = vec(pose.transformPosition(new Vector3d(
                (bounds.minX() + bounds.maxX() + 1.0) * 0.5,
                (bounds.minY() + bounds.maxY() + 1.0) * 0.5,
                (bounds.minZ() + bounds.maxZ() + 1.0) * 0.5)));
        // Half the box diagonal, a bounding-sphere radius: a 10×10×10 box gives sqrt(300)/2 ≈
        // 8.66.
        double thickness = Math.hypot(Math.hypot(bounds.maxX() + 1.0 - bounds.minX(),
                bounds.maxY() + 1.0 - bounds.minY()), bounds.maxZ() + 1.0 - bounds.minZ()) * 0.5;
        Vector3d bodyVelocity;
        for (Proxy target : targets) {
            Vector3d relative = new Vector3d(velocity).sub(vector(target.velocity));
            Vec3 delta = shipPoint.subtract(target.center);
            double reach = target.radius + thickness;
            if (ship.getUniqueId().equals(observed) && target.rock.seed() == observedSeed) {
                observation = "native=" + shipPoint + " logical=" + ship.logicalPose().position()
                        + " target=" + target.center + " distance=" + delta.length()
                        + " radius=" + reach + " relative=" + relative + " seconds=" + seconds;
                nearestObserved = Math.min(nearestObserved, delta.length());
                if (firstObserved.size() < 8) firstObserved.add(observation);
            }
            // Broad phase: skips the rock unless its center is within both radii plus this step's
            // relative travel.
            if (delta.lengthSqr() > Math.pow(reach + relative.length() * seconds, 2.0)) continue;
            // Works in hull-local space, where the rock sweeps along the negated relative travel
            // over the step against the inclusive box.
            Quaterniond inverse = new Quaterniond(pose.orientation()).conjugate();
            Vector3d localTarget = pose.transformPositionInverse(vector(target.center));
            Vector3d localTravel = inverse.transform(new Vector3d(relative).negate().mul(seconds));
            AsteroidHullContact.Hit hit = AsteroidHullContact.sweep(localTarget, localTravel,
                    new Vector3d(bounds.minX(), bounds.minY(), bounds.minZ()),
                    new Vector3d(bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0),
                    target.radius);
            if (hit == null) continue;
            double fraction = hit.fraction();
            Vec3 normal = vec(new Quaterniond(pose.orientation()).transform(new Vector3d(hit.normal())));
            // Only approaching hits count; separating or tangential motion along the normal is
            // ignored.
            if (relative.dot(vector(normal)) >= -1.0e-6) continue;
            // The hit point is advanced by the ship's velocity up to the fraction of the step at
            // which contact occurs.
            Vector3d contact = pose.transformPosition(new Vector3d(hit.point())).fma(seconds * fraction, velocity);
            Vec3 impulse = CelestialDeflection.impact(vec(relative), normal,
                    ship.getMassTracker().getMass(), target.rock.state().mass());
            queue(ship, target.rock, -1, impulse, vec(contact), target.units,
                    target.toCosmic, Math.max(0.0, -relative.dot(vector(normal))));
            // The fraction is backed off slightly before constraining, and the result is converted
            // back to an absolute velocity in the rock's frame.
            Vector3d safeRelative = SweptBodyContact.constrain(relative, vector(normal),
                    Math.max(0.0, fraction - 1.0e-5));
            bodyVelocity = safeRelative.add(vector(target.velocity));
            // Applies only the velocity change. Returning means at most one rock is handled per
            // step.
            handle.addLinearAndAngularVelocity(bodyVelocity.sub(velocity), new Vector3d());
            return;
        }
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        // Client levels are skipped, and so are detonations while AntimatterBombs reports
        // exploding. Power is twice the explosion radius.
        if (!(event.getLevel() instanceof ServerLevel level) || AntimatterBombs.exploding()) return;
        float power = event.getExplosion().radius() * 2.0f;
        blast(level, event.getExplosion().center(), power,
                CelestialDeflection.blastImpulse(event.getExplosion().radius()));
    }

    public static void blast(ServerLevel level, Vec3 point, double power, double impulseUnits) {
        blast(level, point, power, impulseUnits, -1);
    }

    /**
     * Pushes rocks in three passes (mining scenes, then the window frame at the point) and planets
     * in the point's system. Each rock seed is pushed at most once per blast.
     */
    public static void blast(ServerLevel level, Vec3 point, double power,
            double impulseUnits, int excludedPlanet) {
        UniverseSavedData data = UniverseSavedData.get(level);
        HashSet<Long> touched = new HashSet<>();
        Vec3 fallback = new Vec3(0.0, 1.0, 0.0);
        for (Proxy target : MINING) {
            Vec3 center = target.center;
            if (center.distanceTo(point) < target.radius + power) {
                double strength = CelestialDeflection.coupling(point.distanceTo(center), target.radius, power);
                Vec3 normal = center.subtract(point).normalize();
                // A blast at a rock's exact center has no direction, so it pushes straight up.
                if (normal.lengthSqr() < 0.1) normal = fallback;
                applyRock(data, target.rock, normal.scale(impulseUnits * strength),
                        target.units, level.getGameTime());
                touched.add(target.rock.seed());
            }
        }
        // Without a solar frame at the point, only mining rocks are affected.
        HugeShipPhysics.Frame frame = HugeShipPhysics.solarFrame(level, point, null);
        if (frame == null) return;
        for (Proxy target : PROXIES.getOrDefault(frame.id(), List.of())) {
            if (!touched.add(target.rock.seed())) continue;
            double strength = CelestialDeflection.coupling(point.distanceTo(target.center), target.radius, power);
            if (strength <= 0.0) continue;
            Vec3 normal = target.center.subtract(point).normalize();
            if (normal.lengthSqr() < 0.1) normal = fallback;
            // Window proxies live in scene axes, so their impulse is rotated to cosmic first.
            applyRock(data, target.rock, UniverseTravel.rotate(target.toCosmic,
                    normal.scale(impulseUnits * strength)), target.units, level.getGameTime());
        }
        UniverseRegistry.Entry owner = UniverseRegistry.entry(frame.planet());
        Vec3 blastCosmic = toCosmic(data, frame, point, level.getGameTime());
        for (UniverseRegistry.Entry target : UniverseRegistry.inSystem(owner.system())) {
            if (target.planet() == excludedPlanet) continue;
            OrbitalGravity.State state = data.bodyNow(target.system(), target.body(), level.getGameTime());
            if (state.mass() <= 0.0) continue;
            double radius = HugeBody.terrain(target.spec(), WorldScale.HUGE).halfExtent();
            // Half extent times sqrt(3) is the distance to a cube corner; adding power and
            // converting to AU gives a coarse sphere test.
            double cornerReach = (radius * Math.sqrt(3.0) + power) / WorldScale.HUGE.blocksPerAU();
            if (blastCosmic.distanceToSqr(CollisionPhysics.position(state)) > cornerReach * cornerReach) continue;
            Quaterniond spin = HugePlanetDynamics.orientation(level, target.planet(), level.getGameTime());
            Vector3d localPoint = new Quaterniond(spin).conjugate().transform(vector(
                    blastCosmic.subtract(CollisionPhysics.position(state))).mul(WorldScale.HUGE.blocksPerAU()));
            // Chebyshev distance minus half extent is the height above the nearest cube face.
            // Blasts at or beyond power above it, or more than 256 blocks below it, are skipped.
            double altitude = Math.max(Math.abs(localPoint.x), Math.max(
                    Math.abs(localPoint.y), Math.abs(localPoint.z))) - radius;
            if (altitude >= power || altitude < -256.0) continue;
            // Direction is the dominant face's body (0,-1,0) vector rotated by the planet's spin.
            Vector3d localNormal = CubeSurface.Face.dominant(localPoint).toBody(0.0, -1.0, 0.0);
            spin.transform(localNormal);
            // Quadratic falloff: strength is 1 at or below the surface and 0.25 at half the power
            // in altitude.
            double strength = Math.pow(1.0 - Math.max(0.0, altitude) / power, 2.0);
            applyBody(data, target.system(), target.body(), vec(localNormal)
                    .scale(impulseUnits * strength), WorldScale.HUGE.blocksPerAU(), level.getGameTime());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PROXIES = Map.of();
        MINING = List.of();
        QUEUED.clear();
        CONTACTS.clear();
        lastRockImpact = 0L;
        AntimatterBombs.reset();
    }

    private DeflectionRuntime() {}

    /**
     * planet is -1 for rock contacts.
     */
    private record Key(UUID ship, long seed, int planet) {}
}
