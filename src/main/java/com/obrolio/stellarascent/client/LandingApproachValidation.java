/*
 * Drives a scripted lunar landing test for a craft with a Flight Assist block. start first feeds
 * the assist synthetic telemetry to check the arrival hand-over, then places the craft above a
 * surface point, stores that point as a beacon target and sets the creative thrusters. tick is
 * then called every tick and shares static state with start, which must run first. At 25 ticks it
 * injects a fast descent with sideways drift and engages autopilot. From 30 ticks it tracks range
 * and speed, returns true after 40 settled ticks, and throws if the craft gets too close, lands
 * too fast or has not settled by 2000 ticks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.huge.BarrenSurface;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class LandingApproachValidation {
    private static long started;
    private static boolean initialized;
    private static Vector3d up;
    private static int settled;
    private static double minimum = Double.POSITIVE_INFINITY;
    private static double finalPeak;

    static void start(final ServerPlayer player, final ServerSubLevel craft,
                      final AstralFlightAssistBlockEntity assist, final List<AbstractThrusterBlockEntity> thrusters, final UUID key) {
        assist.automation(true, 3000.0, true, 0);
        assist.autopilot(true);
        // At range 2999, just inside the 3000 set by automation, a velocity of 40 must leave
        // autopilot engaged and raise no arrival signal.
        assist.telemetry(new Vector3d(0.0, 40.0, 0.0), 0.0, 0.0, 2999.0, "moon", "Luna", 0L, -1);
        assist.arrival(true, 2999.0);
        if (!assist.autopilot() || assist.arrivalSignal())
            throw new IllegalStateException("Arrival cut the brakes during a 40 blocks/s lunar fly-by");
        // The same range at 0.2 must drop autopilot and raise the arrival signal.
        assist.telemetry(new Vector3d(0.0, 0.2, 0.0), 0.0, 0.0, 2999.0, "moon", "Luna", 0L, -1);
        assist.arrival(true, 2999.0);
        if (assist.autopilot() || !assist.arrivalSignal())
            throw new IllegalStateException("Settled arrival failed to hand over");
        assist.automation(false, 3000.0, false, 0);
        StellarAscent.LOGGER.info("MOON STOPPING ARRIVAL PASSED: real Flight Assist preserves engaged engines "
            + "at range boundary with lateral speed, then pulses and disengages after velocity match");
        HugeSurfaceFrame frame = SpaceNavigation.frame(craft);
        // Centre of mass in scene coordinates, used both to find the surface point below and to
        // offset the teleport.
        Vector3d centre = craft.logicalPose().transformPosition(new Vector3d(craft.getMassTracker().getCenterOfMass()));
        CubeSurface body = frame.patch().surface();
        CubeSurface.Point point = body.fromBody(frame.sceneToBody(new Vector3d(centre)));
        // The face's local +Y axis rotated into the scene gives the outward up direction above the
        // craft.
        up = frame.bodyToSceneRotation().transform(point.face().toBody(0.0, 1.0, 0.0));
        long ground = BarrenSurface.firstAir(UniverseRegistry.entry((int) body.body()).spec().terrainSeed(),
            point.face(), (long) point.u(), (long) point.v());
        // The target sits at the first air layer above the terrain column at (u, v), measured
        // outward from the cube's half extent.
        Vector3d target = point.face().toBody(point.u(), body.halfExtent() + ground, point.v());
        StellarBeaconSavedData.get(player.serverLevel()).surfacePoint(key, target);
        // Move the craft above the surface target; the main-engine variant starts higher and rotated.
        boolean main = Boolean.getBoolean("stellarascent.hugeClientLandingMain");
        Vector3d wanted = frame.bodyToScene(new Vector3d(target)).fma(main ? 3_000.0 : 600.0, up);
        // The pose is shifted by the centre-of-mass offset, so the centre of mass, not the pose
        // origin, ends up at wanted.
        Vector3d delta = new Vector3d(wanted).sub(centre);
        Vector3d raised = new Vector3d(craft.logicalPose().position()).add(delta);
        Quaterniond orientation = new Quaterniond(craft.logicalPose().orientation());
        if (main) orientation.rotateZ(-Math.PI / 2.0);
        // The physics body is teleported and the logical pose is set to match, so both hold the
        // same pose.
        RigidBodyHandle.of(craft).teleport(raised, orientation);
        craft.logicalPose().position().set(raised);
        craft.logicalPose().orientation().set(orientation);
        craft.updateLastPose();
        craft.updateBoundingBox();
        for (AbstractThrusterBlockEntity thruster : thrusters)
            if (thruster.isCreative())
                ((CreativeThrusterBlockEntity) (Object) thruster).setThrustConfig(main && thruster.getFacing() != Direction.EAST
                    ? (thruster.getFacing() == Direction.WEST ? 7 : 24) : 99);
        assist.targetBeacon(key);
        assist.orbiting(false);
        // Autopilot stays off until tick injects the descent velocity.
        assist.autopilot(false);
        started = player.level().getGameTime();
    }

    static boolean tick(final ServerPlayer player, final ServerSubLevel craft,
                        final AstralFlightAssistBlockEntity assist, final List<AbstractThrusterBlockEntity> thrusters) {
        long elapsed = player.level().getGameTime() - started;
        RigidBodyHandle handle = RigidBodyHandle.of(craft);
        // The initialized flag makes the injection happen exactly once, on the first tick at or
        // past 25.
        if (elapsed >= 25 && !initialized) {
            initialized = true;
            // Read the live motion, then replace it with a 40 blocks/s descent plus a
            // 20 blocks/s sideways drift and cancel any spin.
            AstralFlightAssist.step(assist, craft, handle);
            Vector3d current = craft.logicalPose().transformNormal(assist.motion());
            // The helper axis is X unless up is nearly parallel to it (|x| ≥ 0.8), then Z, so the
            // cross product never collapses; the drift is scaled to 20.
            Vector3d across = new Vector3d(up).cross(Math.abs(up.x) < 0.8
                ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 0.0, 1.0)).normalize(20.0);
            // Adding the wanted velocity minus the current one sets the velocity outright, and
            // adding the negated angular velocity stops any spin.
            handle.addLinearAndAngularVelocity(new Vector3d(up).mul(-40.0).add(across).sub(current),
                handle.getAngularVelocity(new Vector3d()).negate());
            assist.autopilot(true);
        }
        // The first 30 ticks return false with no checks, leaving five ticks after the injection.
        if (elapsed < 30) return false;
        AstralFlightAssist.step(assist, craft, handle);
        minimum = Math.min(minimum, assist.distance());
        // minimum covers the whole run, but the peak speed is only recorded within 40 blocks of
        // the target.
        if (assist.distance() < 40.0) finalPeak = Math.max(finalPeak, assist.speed());
        if (elapsed % 40 == 0) StellarAscent.LOGGER.info("LANDING APPROACH: t={} range={} speed={} phase={}",
            elapsed, assist.distance(), assist.speed(), assist.autopilotStatus());
        // Count consecutive ticks spent within 30 blocks of the target below 1 block/s.
        if (assist.distance() < 30.0 && assist.speed() < 1.0) settled++;
        else settled = 0;
        if (minimum < 15.0) throw new IllegalStateException("Powered descent crossed its landing clearance: " + minimum);
        if (settled >= 40) {
            // For example, a craft touching 5 blocks/s within 40 blocks fails here even if it
            // later settles.
            if (finalPeak > 4.0) throw new IllegalStateException("Final landing approach too fast: " + finalPeak);
            StellarAscent.LOGGER.info("POWERED LANDING APPROACH PASSED: real 40 blocks/s lunar descent, "
                + "native wired engines and gravity, final range={} speed={} final approach peak={}",
                assist.distance(), assist.speed(), finalPeak);
            assist.autopilot(false);
            return true;
        }
        // Any run still unsettled after 2000 ticks throws with its last range, speed and autopilot
        // status.
        if (elapsed > 2_000) throw new IllegalStateException("Powered landing did not settle: "
            + assist.distance() + " / " + assist.speed() + " / " + assist.autopilotStatus());
        return false;
    }

    private LandingApproachValidation() {
    }
}
