/*
 * Builds an immutable snapshot of every live planet frame and every ready asteroid in one server
 * level, and answers point queries against it: acceleration, air velocity, air density and whether
 * a point is in space. Each query reads the volatile snapshot once into a local, so it sees one
 * consistent publish, and a query for any level other than the last published one finds no scene.
 * The acceleration queries check nearby asteroids first, then the huge-world physics path, then a
 * planet scene. Ship queries write the chosen planet id into the ship's user data under OWNER, and
 * from then on use only that planet's scene.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.universe.AsteroidGravity;
import com.obrolio.stellarascent.universe.AsteroidScenes;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** One published acceleration frame shared by the server solver and Sable sub-level callback. */
public final class SceneOrbitalGravity {
    /**
     * Below this altitude planet gravity is pure surface gravity; between it and SURFACE_EDGE +
     * EDGE_FADE (448 + 160 = 608, the same as SPACE_EDGE) it blends toward the orbital field.
     */
    public static final double SURFACE_EDGE = 448.0;
    /** Radius beyond which a point counts as being in space. */
    public static final double SPACE_EDGE = 608.0;

    private static final double EDGE_FADE = 160.0;
    /**
     * User-data key on a ship holding the planet id whose scene governs it; if that planet is not
     * in the current snapshot, the ship gets no planet gravity rather than another planet's.
     */
    public static final String OWNER = "StellarAscentGravityOwner";

    /** Per-planet frame captured once per publish. */
    private record Scene(int planet, Vec3 origin, Quaterniond pose, Quaterniond toCosmic, Vec3 omega,
                         Vec3 parentPosition, Vec3 parentVelocity, Vec3 parentAcceleration,
                         Vec3 airSpin, double units, double age, double surfaceGravity,
                         PlanetEnvironment environment, double temperature, OrbitalField field) {}
    /** An asteroid's gravity frame. */
    private record Rock(Vec3 origin, double radius, double scale, double mass) {}
    private record Snapshot(Level level, List<Scene> scenes, List<Rock> rocks) {}
    /**
     * Starts with no level, so every query returns its no-scene default until the first publish;
     * it is replaced whole and never mutated, so readers need no lock.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, List.of(), List.of());

    /**
     * Rebuilds both lists from scratch; a planet that is dead in the impact runtime or whose
     * sub-level is missing or removed is left out, so it exerts no gravity until a later publish
     * includes it.
     */
    public static void publish(ServerLevel level, UniverseSavedData data) {
        ArrayList<Scene> scenes = new ArrayList<>();
        for (int id : PlanetMotion.activeIds()) {
            UniverseRegistry.Entry entry = UniverseRegistry.entry(id);
            if (!ImpactRuntime.alive(entry.system(), entry.body())) continue;
            ServerSubLevel body = PlanetSubLevels.body(level, id);
            if (body == null || body.isRemoved()) continue;
            OrbitalGravity.State state = data.bodyNow(entry.system(), entry.body(), level.getGameTime());
            Vec3 cosmic = CollisionPhysics.position(state);
            // The right-hand factor is applied first, so toCosmic takes a world-axis offset into
            // the planet's local axes and then into cosmic axes, matching how acceleration rotates
            // the raw world offset.
            Quaterniond toCosmic = UniverseFrames.surfaceToCosmic(id, level.getGameTime())
                .mul(PlanetMotion.orientation(id).conjugate());
            OrbitalField field = data.field(entry.system());
            double age = data.age(level.getGameTime());
            // The planet's cosmic angular velocity, rotated back into world axes by the inverse of
            // toCosmic.
            Vec3 omega = UniverseTravel.rotate(new Quaterniond(toCosmic).conjugate(),
                UniverseFrames.angularVelocity(id));
            // The sub-level's latest linear and angular velocities become the frame's parent
            // velocity and the air's spin.
            Vector3d parentVelocity = body.latestLinearVelocity;
            // The field is sampled at the planet's own cosmic position so acceleration can later
            // subtract it and keep only the difference. units is entry.scale() divided by a fixed
            // constant, and it converts block offsets to cosmic distances.
            scenes.add(new Scene(id, PlanetMotion.center(id), PlanetMotion.orientation(id), toCosmic, omega,
                cosmic, new Vec3(parentVelocity.x, parentVelocity.y, parentVelocity.z),
                field.acceleration(cosmic, age),
                new Vec3(body.latestAngularVelocity.x, body.latestAngularVelocity.y, body.latestAngularVelocity.z),
                entry.scale() / 4.508364648312666E06, age, UniverseRegistry.surfaceGravity(id),
                PlanetEnvironment.of(entry.spec()), StellarClimate.temperature(data, entry), field));
        }
        ArrayList<Rock> rocks = new ArrayList<>();
        for (AsteroidScenes.Scene scene : AsteroidScenes.active()) {
            if (scene.ready && !scene.body.isRemoved()) {
                // In a huge world the scene scale is divided by the size of one compact block in
                // huge units; otherwise it is used unchanged.
                rocks.add(new Rock(scene.center(), scene.radius,
                    scene.scale / (data.hugeWorld() ? WorldScale.HUGE.fromCompactBlocks(1.0) : 1.0),
                    scene.mass));
            }
        }
        // List.copyOf yields unmodifiable lists, and a single volatile write publishes planets and
        // rocks together.
        snapshot = new Snapshot(level, List.copyOf(scenes), List.copyOf(rocks));
    }

    public static boolean active(Level level) {
        // && binds tighter than ||, so huge-ship physics alone makes the level active; otherwise
        // the last publish must be for this level and hold at least one scene or rock.
        return HugeShipPhysics.active(level) || snapshot.level == level
            && (!snapshot.scenes.isEmpty() || !snapshot.rocks.isEmpty());
    }

    /**
     * Returns the first rock in list order whose reach sphere holds the point, not the nearest
     * one. For example, radius 10 gives reach 10·3 + 48 = 78 blocks.
     */
    private static Rock rock(Level level, Vec3 point) {
        Snapshot snapshot = SceneOrbitalGravity.snapshot;
        if (snapshot.level != level) return null;
        for (Rock rock : snapshot.rocks) {
            double reach = rock.radius * 3.0 + 48.0;
            if (point.distanceToSqr(rock.origin) < reach * reach) return rock;
        }
        return null;
    }

    private static Vec3 rockAcceleration(Rock rock, Vec3 point) {
        Vec3 offset = point.subtract(rock.origin);
        // Points within one block of the centre get no pull, which also avoids picking a face for
        // a near-zero offset.
        if (offset.lengthSqr() < 1.0) return Vec3.ZERO;
        // The pull is axis-aligned, along the gravity direction of the cube face the offset falls
        // in, with magnitude 32 times the asteroid strength at that distance.
        Direction g = PhysicalCube.faceLocal(offset.x, offset.y, offset.z).gravity();
        return Vec3.atLowerCornerOf(g.getNormal()).scale(
            32.0 * AsteroidGravity.strength(rock.mass, rock.radius, rock.scale, offset.length()));
    }

    /**
     * A preferred id returns its scene as soon as it is found. Otherwise the scene with the
     * smallest squared distance to the point wins, and a tie keeps the earlier scene because the
     * comparison is strict.
     */
    private static Scene scene(Level level, Vec3 point, Integer preferred) {
        Snapshot snapshot = SceneOrbitalGravity.snapshot;
        if (snapshot.level != level) return null;
        Scene nearest = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (Scene scene : snapshot.scenes) {
            if (preferred != null && scene.planet == preferred) return scene;
            double distance = point.distanceToSqr(scene.origin);
            if (distance < nearestDistance) { nearest = scene; nearestDistance = distance; }
        }
        /* Ownership must name a currently active scene; an owned body never falls back to
         * the nearest one. */
        return preferred == null ? nearest : null;
    }

    /** Velocity of the air at a point in world coordinates; zero without a scene. */
    public static Vec3 airVelocity(Level level, Vec3 point) {
        if (HugeShipPhysics.active(level)) return Vec3.ZERO;
        Scene scene = scene(level, point, null);
        if (scene == null) return Vec3.ZERO;
        Vec3 offset = point.subtract(scene.origin);
        // Rigid-body air motion: parent velocity plus spin × offset. For example, a spin of
        // (0,1,0) at offset (10,0,0) adds (0,0,-10).
        return scene.parentVelocity.add(scene.airSpin.cross(offset));
    }

    public static boolean inSpace(Level level, Vec3 point) {
        // A point in an asteroid's reach never counts as space. In a huge world, space is wherever
        // surface movement reports false.
        if (rock(level, point) != null) return false;
        if (HugeShipPhysics.active(level)) return !HugeShipPhysics.surfaceMovement(level, point, null, false);
        Scene scene = scene(level, point, null);
        if (scene == null) return false;
        // The offset is turned into planet-local axes by the inverse pose before its radius is
        // measured.
        Vec3 local = UniverseTravel.rotate(new Quaterniond(scene.pose).conjugate(), point.subtract(scene.origin));
        return AtmosphericEntry.radius(local) > SPACE_EDGE;
    }

    /** Smoothed atmospheric density at one point. */
    public static double pressure(Level level, Vec3 point) {
        if (HugeShipPhysics.active(level)) return HugeShipPhysics.pressure(level, point);
        if (rock(level, point) != null) return 0.0;
        Scene scene = scene(level, point, null);
        if (scene == null) return 0.0;
        Vec3 local = UniverseTravel.rotate(new Quaterniond(scene.pose).conjugate(), point.subtract(scene.origin));
        // The air layer starts 192 blocks out and ends at altitude 416 (radius 608, equal to
        // SPACE_EDGE). For example, altitude 376 gives coupling 0.5, smoothstep 0.5, so half
        // density; at 336 or below the coupling is 1.
        double altitude = AtmosphericEntry.radius(local) - 192.0;
        if (altitude >= 416.0) return 0.0;
        // Smoothstep fade over the top 80 blocks of the air layer.
        double shellCoupling = Math.clamp((416.0 - altitude) / 80.0, 0.0, 1.0);
        return AtmosphereModel.density(scene.environment, scene.surfaceGravity, scene.temperature, altitude)
            * shellCoupling * shellCoupling * (3.0 - 2.0 * shellCoupling);
    }

    /**
     * Level-only queries take the nearest scene and never read or write ownership.
     */
    public static Vec3 acceleration(Level level, Vec3 point, Vec3 velocity) {
        Rock rock = rock(level, point);
        if (rock != null) return rockAcceleration(rock, point);
        if (HugeShipPhysics.active(level)) return HugeShipPhysics.acceleration(level, point, velocity);
        return acceleration(scene(level, point, null), point, velocity);
    }

    private static Vec3 acceleration(Scene scene, Vec3 point, Vec3 velocity) {
        if (scene == null) return Vec3.ZERO;
        Vec3 relative = point.subtract(scene.origin);
        Vec3 local = UniverseTravel.rotate(new Quaterniond(scene.pose).conjugate(), relative);
        double radius = local.length();
        // Deep core, using the Euclidean length rather than the atmospheric radius: the pull
        // points at the centre with magnitude 5.12·min(radius/12, 1). For example, radius 6 gives
        // 2.56, and 12 or more gives 5.12. The 1e-6 guard avoids dividing by zero.
        if (radius < 26.0) {
            if (radius < 1.0e-6) return Vec3.ZERO;
            return UniverseTravel.rotate(scene.pose,
                local.scale(-1.0 / radius)).scale(5.12 * Math.clamp(radius / 12.0, 0.0, 1.0));
        }
        // Surface gravity follows the cube face of the local offset, rotated back to world axes,
        // with strength 32 × surfaceGravity.
        Vec3 down = Vec3.atLowerCornerOf(PhysicalCube.faceLocal(local.x, local.y, local.z).gravity().getNormal());
        Vec3 surface = UniverseTravel.rotate(scene.pose, down).scale(32.0 * scene.surfaceGravity);
        double altitude = AtmosphericEntry.radius(local);
        // Zero weight below 448 returns pure surface gravity. At 528 the raw weight of 0.5 smooths
        // to 0.5, and from 608 upward only the space term remains.
        double weight = Math.clamp((altitude - SURFACE_EDGE) / EDGE_FADE, 0.0, 1.0);
        if (weight == 0.0) return surface;
        weight = weight * weight * (3.0 - 2.0 * weight);
        /* Differential field relative to the planet's own acceleration, taken in the planet's
         * rotating frame. */
        Vec3 cosmic = scene.parentPosition.add(UniverseTravel.rotate(scene.toCosmic, relative).scale(scene.units));
        Vec3 rawCosmic = scene.field.acceleration(cosmic, scene.age);
        Vec3 differentialCosmic = rawCosmic.subtract(scene.parentAcceleration);
        // The difference goes back to world axes and is divided by units to return to block scale.
        Vec3 differential = UniverseTravel.rotate(new Quaterniond(scene.toCosmic).conjugate(), differentialCosmic)
            .scale(1.0 / scene.units);
        // The velocity passed on is relative to the planet body, matching the rotating-frame terms
        // built from omega and the offset.
        Vec3 space = OrbitalField.rotatingAcceleration(differential, scene.omega, relative, velocity.subtract(scene.parentVelocity));
        return surface.lerp(space, weight);
    }

    public static Vec3 acceleration(ServerSubLevel ship, Vec3 point, Vec3 velocity) {
        // A staff-locked ship gets no acceleration at all, not even from asteroids.
        if (FlightBrakes.staffLocked(ship)) return Vec3.ZERO;
        Rock rockField = rock(ship.getLevel(), point);
        if (rockField != null) return rockAcceleration(rockField, point);
        if (HugeShipPhysics.active(ship.getLevel())) return HugeShipPhysics.acceleration(ship, point, velocity);
        CompoundTag data = ship.getUserDataTag();
        // An OWNER tag makes scene look only for that planet, so a ship that crosses closer to
        // another planet stays bound to its first one.
        Integer preferred = data != null && data.contains(OWNER) ? data.getInt(OWNER) : null;
        Scene scene = scene(ship.getLevel(), point, preferred);
        // The first time an unowned ship gets a scene, that planet id is stored and the tag is
        // written back to the ship; a new tag is created if the ship had none.
        if (scene != null && preferred == null) {
            if (data == null) data = new CompoundTag();
            data.putInt(OWNER, scene.planet);
            ship.setUserDataTag(data);
        }
        return acceleration(scene, point, velocity);
    }

    public static boolean owned(ServerSubLevel ship) {
        return ship.getUserDataTag() != null && ship.getUserDataTag().contains(OWNER);
    }

    /** Planets whose forces currently retain at least one gravity-owned body. */
    public static Set<Integer> occupiedPlanets(ServerLevel level) {
        HashSet<Integer> occupied = new HashSet<>();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return occupied;
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof ServerSubLevel ship) || ship.isRemoved()
                || PlanetSubLevels.isPlanet(ship) || CelestialSystem.isCelestial(ship) || !owned(ship)) continue;
            int id = ship.getUserDataTag().getInt(OWNER);
            if (UniverseRegistry.valid(id)) occupied.add(id);
        }
        return occupied;
    }

    /**
     * Clears the snapshot and huge-ship state, so every query falls back to its no-scene default
     * until the next publish.
     */
    public static void reset() {
        snapshot = new Snapshot(null, List.of(), List.of());
        HugeShipPhysics.reset();
    }

    private SceneOrbitalGravity() {}
}
