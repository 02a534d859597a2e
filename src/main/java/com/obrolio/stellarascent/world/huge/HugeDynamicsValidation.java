/*
 * Checks on the server that impulses applied to a player's validation sub-level are turned into
 * whole-planet motion and do not move the local patch. verify collects the body, its surface
 * frame, the planet's inertia and its saved orbital state. It then delivers the same impulse in
 * three ways, predicts the change in linear and angular velocity, ticks HugePlanetDynamics and
 * compares the result. It ticks again to confirm the impulse is not applied twice, and cancels it
 * with an opposite impulse. Next it toggles the planet lock, checks that the saved tag round-trips
 * and that the orientation stops advancing, and puts back the pre-lock dynamics data. Every failed
 * check throws IllegalStateException through require.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class HugeDynamicsValidation {
    /**
     * The player must already have a validation body and frame. The game time is read once, and
     * every orbital state and orientation is sampled at that same tick, so any difference between
     * samples comes from the impulse and not from time passing.
     */
    static void verify(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ServerSubLevel body = HugeWorldRuntime.validationBody(player);
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        HugeSurfaceFrame frame = HugeWorldRuntime.validationFrame(player);
        int planet = UniverseTravel.planet(player);
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        HugePlanetDynamics dynamics = HugePlanetDynamics.get(level);
        UniverseSavedData saved = UniverseSavedData.get(level);
        PlanetInertia mass = HugePlanetDynamics.inertia(level, planet);
        long tick = level.getGameTime();
        Vec3 origin = PlanetBodyFrame.origin(body);
        Vector3d com = new Vector3d(body.getMassTracker().getCenterOfMass());
        ChunkPos center = body.getPlot().getCenterChunk();
        // Lever arm for deltaSpin: the centre of mass measured from the minimum X/Z corner of the
        // plot's centre chunk, converted into the patch body frame.
        Vector3d lever = frame.patch().toBody(
                new Vector3d(com).sub(center.getMinBlockX(), 0.0, center.getMinBlockZ()));
        // Variant 0 sends the impulse through a ForceTotal, variant 1 through the Vector3d point
        // API and variant 2 through the Vec3 overload. All three must give the same planet
        // response.
        for (int variant = 0; variant < 3; variant++) {
            OrbitalGravity.State prior = saved.bodyNow(entry.system(), entry.body(), tick);
            Quaterniond spin = HugePlanetDynamics.orientation(level, planet, tick);
            Vec3 oldOmega = HugePlanetDynamics.angularVelocity(level, planet);
            // The impulse is scaled by the planet's full mass, and the same local vector is used
            // for both the prediction and the applied impulse.
            Vector3d localJ = new Vector3d(0.2, 0.03, -0.07).mul(mass.mass());
            Vector3d offset = new Vector3d(2.0, 1.0, -3.0);
            Vector3d point = new Vector3d(com).add(offset);
            // The impulse and its torque (offset × J) are rotated by the face orientation into the
            // planet body frame before they are passed to the inertia's deltaVelocity and
            // deltaSpin.
            Vector3d bodyJ = frame.patch().face().orientation().transform(new Vector3d(localJ));
            Vector3d bodyT = frame.patch().face().orientation().transform(
                    new Vector3d(offset).cross(localJ));
            // The body-frame velocity change is rotated by the current spin and divided by blocks
            // per AU, which puts it in the same units as the orbital state.
            Vector3d expectedDV = spin.transform(mass.deltaVelocity(bodyJ))
                    .div(WorldScale.HUGE.blocksPerAU());
            // Reduced by the body's share of the system's centre mass. For example, a body with 1%
            // of the centre's mass keeps 0.99 of the predicted change.
            expectedDV.mul(1.0 - prior.mass() / saved.center(entry.system()).mass());
            Vector3d expectedDW = spin.transform(mass.deltaSpin(bodyJ, bodyT, lever));
            if (variant == 0) {
                ForceTotal forces = new ForceTotal();
                forces.applyImpulseAtPoint(body, point, localJ);
                handle.applyForcesAndReset(forces);
            } else if (variant == 1) {
                handle.applyImpulseAtPoint(point, localJ);
            } else {
                handle.applyImpulseAtPoint(vec(point), vec(localJ));
            }
            dynamics.tick(level);
            OrbitalGravity.State after = saved.bodyNow(entry.system(), entry.body(), tick);
            // Within the same sampled tick, the impulse may change velocity but must leave
            // position unchanged.
            require(CollisionPhysics.position(prior).distanceTo(CollisionPhysics.position(after)) < 1e-12,
                    "force teleported planet");
            require(CollisionPhysics.velocity(after).subtract(CollisionPhysics.velocity(prior))
                    .distanceTo(vec(expectedDV)) < 1e-15, "wrong whole-planet linear impulse");
            require(HugePlanetDynamics.angularVelocity(level, planet)
                    .subtract(oldOmega).distanceTo(vec(expectedDW)) < 1e-12,
                    "wrong whole-planet torque");
            require(spin.equals(HugePlanetDynamics.orientation(level, planet, tick), 1e-12),
                    "torque jumped current orientation");
            // A second tick with no new impulse must leave the orbital state identical, which
            // shows the queued impulse is cleared once it has been consumed.
            dynamics.tick(level);
            require(after.equals(saved.bodyNow(entry.system(), entry.body(), tick)),
                    "impulse consumed twice");
            // Both the patch's origin and its own rigid-body velocity must stay at rest, because
            // the impulse belongs to the planet.
            require(PlanetBodyFrame.origin(body).distanceToSqr(origin) < 1e-12,
                    "force moved only native patch");
            require(handle.getLinearVelocity(new Vector3d()).length() < 1e-5,
                    "force leaked into native patch velocity");
            // The opposite impulse at the same point puts the planet's velocity, spin and orbit
            // back as they were before this variant.
            handle.applyImpulseAtPoint(point, new Vector3d(localJ).negate());
            dynamics.tick(level);
        }
        // Snapshot taken before the lock toggle so it can be restored at the end.
        CompoundTag before = dynamics.save(new CompoundTag(), level.registryAccess());
        dynamics.toggleLock(player, planet);
        CompoundTag locked = dynamics.save(new CompoundTag(), level.registryAccess());
        // Loading the locked tag and saving it again must reproduce exactly the same tag.
        HugePlanetDynamics restored = HugePlanetDynamics.load(locked);
        require(locked.equals(restored.save(new CompoundTag(), level.registryAccess())),
                "lock/spin did not persist");
        // While locked, the orientation at tick and at tick + 500 must match.
        Quaterniond q = HugePlanetDynamics.orientation(level, planet, tick);
        dynamics.tick(level);
        require(q.equals(HugePlanetDynamics.orientation(level, planet, tick + 500L), 1e-12),
                "locked planet still rotates");
        // Replaces the stored dynamics data with a copy loaded from the pre-toggle snapshot, which
        // undoes the lock, and then marks the data dirty so it is saved.
        level.getDataStorage().set("stellar_huge_dynamics_v1", HugePlanetDynamics.load(before));
        HugePlanetDynamics.get(level).setDirty();
        StellarAscent.LOGGER.info("HUGE DYNAMICS VALIDATION: {} {} native force total and both point APIs, full mass {}, torque, no pose jump, no duplicate impulse, stable local patch, persisted spin/lock passed",
                entry.spec().name(), frame.patch().face(), mass.mass());
    }

    /**
     * Converts a JOML vector to a Minecraft Vec3, for the distance checks and for the Vec3
     * overload of applyImpulseAtPoint.
     */
    private static Vec3 vec(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Throws the given message as IllegalStateException when the check fails.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private HugeDynamicsValidation() {}
}
