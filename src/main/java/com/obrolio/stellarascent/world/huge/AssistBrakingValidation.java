/*
 * Checks that a flight assist block entity, given a beacon target but nothing else, leaves a
 * ship's frame-relative velocity and spin unchanged. run sets velocity and spin to known values,
 * runs one assist tick and one 0.05 step, and compares within 0.01. A finally block restores the
 * original velocities, removes the block entity and beacon, and ticks the assist again.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

final class AssistBrakingValidation {
    static void run(ServerSubLevel ship, BlockPos pos) {
        var handle = RigidBodyHandle.of(ship);
        // Original velocities are saved so the finally block can add back the difference.
        Vector3d original = handle.getLinearVelocity(new Vector3d());
        Vector3d originalSpin = handle.getAngularVelocity(new Vector3d());
        HugeSurfaceFrame frame = SpaceNavigation.frame(ship);
        if (frame == null) throw new IllegalStateException("No assist frame");
        var be = new AstralFlightAssistBlockEntity(pos, ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState());
        be.setLevel(ship.getLevel());
        // A point 10,000 scene units along x is converted to AU, then scaled by blocks per AU to
        // give the target coordinates.
        Vector3d target = frame.sceneToAU(
                new Vector3d(ship.logicalPose().position()).add(10_000, 0, 0)).mul(WorldScale.HUGE.blocksPerAU());
        be.coordinates(new SpaceCoordinates(SpaceNavigation.sector(ship), target.x, target.y, target.z));
        var registry = StellarBeaconSavedData.get(ship.getLevel());
        UUID beacon = UUID.randomUUID();
        // Registers a temporary beacon under a random UUID at the same coordinates; the finally
        // block removes it.
        registry.put(new StellarBeaconSavedData.Entry(beacon, "Assist test beacon", ship.getLevel()
                .dimension().location().toString(), -1, null, 0, 0, 0, 0x35D8FF, true));
        registry.position(beacon, new SpaceCoordinates(SpaceNavigation.sector(ship), target.x, target.y, target.z));
        be.targetBeacon(beacon);
        be.onLoad();
        try {
            // base is the inertial velocity at the ship's position. Handle velocity plus base
            // gives the relative velocity checked below.
            Vector3d base = HugeShipPhysics.inertialMotion(ship,
                    new Vector3d(ship.logicalPose().position()), new Vector3d(), new Vector3d()).velocity();
            // Example: if base is (-30,0,0), the handle is set to (130,20,0), so handle plus base
            // equals (100,20,0).
            Vector3d wanted = new Vector3d(100, 20, 0).sub(base);
            // addLinearAndAngularVelocity adds deltas, so the current values are subtracted to
            // reach the exact targets.
            handle.addLinearAndAngularVelocity(new Vector3d(wanted).sub(handle.getLinearVelocity(new Vector3d())),
                    new Vector3d(1, 2, 3).sub(handle.getAngularVelocity(new Vector3d())));
            AstralFlightAssist.tick(new ServerTickEvent.Post(
                    () -> true, ship.getLevel().getServer()));
            // 0.05 seconds is one tick at 20 ticks per second.
            AstralFlightAssist.step(ship, handle, 0.05);
            Vector3d relative = handle.getLinearVelocity(new Vector3d()).add(base);
            Vector3d spin = handle.getAngularVelocity(new Vector3d());
            if (relative.distance(new Vector3d(100, 20, 0)) > 0.01
                    || spin.distance(new Vector3d(1, 2, 3)) > 0.01) {
                throw new IllegalStateException("Unengaged navigator applied a hidden brake");
            }
            StellarAscent.LOGGER.info("UNENGAGED ASSIST PASSED: target selection preserves native movement and spin");
        } finally {
            handle.addLinearAndAngularVelocity(new Vector3d(original).sub(handle.getLinearVelocity(new Vector3d())),
                    new Vector3d(originalSpin).sub(handle.getAngularVelocity(new Vector3d())));
            be.setRemoved();
            registry.remove(beacon);
            // Ticks again after the block entity and beacon are removed.
            AstralFlightAssist.tick(new ServerTickEvent.Post(
                    () -> true, ship.getLevel().getServer()));
        }
    }

    private AssistBrakingValidation() {
    }
}
