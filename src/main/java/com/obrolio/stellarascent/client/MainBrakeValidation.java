/*
 * Drives a server-side craft through a main-engine braking approach toward a beacon and decides
 * when the run has passed. start lifts the craft 20,000 blocks along the local surface up, sets
 * creative thruster strengths by facing, places the beacon 1500 blocks ahead along the body +X
 * main axis and targets it with orbit and autopilot off. tick is then called repeatedly; at 25
 * ticks it launches the craft once at 50 along the main axis relative to the assist's motion and
 * enables autopilot. From 30 ticks on it records peak speed, brake-turn ticks and whether the hull
 * reversed with a strong main burn. It returns true on a slow, close arrival facing the target
 * again. All state is static, and start resets only started and main.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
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

import org.joml.Vector3d;

final class MainBrakeValidation {
    private static long started;
    private static Vector3d main;
    private static boolean reversed;
    private static boolean mainBurn;
    private static boolean initialized;
    private static int turns;
    private static double peakSpeed;

    static void start(
            ServerPlayer p,
            ServerSubLevel craft,
            AstralFlightAssistBlockEntity assist,
            List<AbstractThrusterBlockEntity> engines,
            UUID beacon) {
        HugeSurfaceFrame frame = SpaceNavigation.frame(craft);
        Vector3d centre = craft.logicalPose().transformPosition(new Vector3d(craft.getMassTracker().getCenterOfMass()));
        // The centre is mapped into body coordinates to find its surface face, then that face's
        // local +Y is taken into body and scene space to give the local up direction.
        Vector3d up = frame.bodyToSceneRotation().transform(frame.patch().surface().fromBody(frame.sceneToBody(centre))
                .face().toBody(0, 1, 0));
        Vector3d raised = new Vector3d(craft.logicalPose().position()).fma(20_000.0, up);
        // Both the physics body and the logical pose are moved, and the last pose and bounds are
        // refreshed, so readers of either see the raised position.
        RigidBodyHandle.of(craft).teleport(raised, craft.logicalPose().orientation());
        craft.logicalPose().position().set(raised);
        craft.updateLastPose();
        craft.updateBoundingBox();
        main = new Vector3d(1, 0, 0);
        for (AbstractThrusterBlockEntity engine : engines) {
            // East-facing creative engines get 99, west-facing get 7 and all others 24; the east
            // ones are the strong main burn looked for in tick. Creative engines are cast straight
            // to CreativeThrusterBlockEntity.
            if (engine.isCreative()) ((CreativeThrusterBlockEntity) engine).setThrustConfig(engine.getFacing() == Direction.EAST ? 99
                    : engine.getFacing() == Direction.WEST ? 7 : 24);
        }
        // Recomputed after the teleport, so the beacon is placed 1500 blocks from the raised
        // centre along the world direction of main.
        centre = craft.logicalPose().transformPosition(new Vector3d(craft.getMassTracker().getCenterOfMass()));
        Vector3d direction = craft.logicalPose().transformNormal(new Vector3d(main));
        StellarBeaconSavedData.get(p.serverLevel()).surfacePoint(beacon,
                frame.sceneToBody(new Vector3d(centre).fma(1500.0, direction)));
        assist.targetBeacon(beacon);
        assist.orbiting(false);
        assist.autopilot(false);
        started = p.level().getGameTime();
    }

    static boolean tick(
            ServerPlayer p,
            ServerSubLevel craft,
            AstralFlightAssistBlockEntity assist,
            List<AbstractThrusterBlockEntity> engines) {
        long elapsed = p.level().getGameTime() - started;
        RigidBodyHandle handle = RigidBodyHandle.of(craft);
        // Runs once at tick 25 or later; initialized stops it repeating.
        if (elapsed >= 25 && !initialized) {
            initialized = true;
            AstralFlightAssist.step(assist, craft, handle);
            Vector3d relative = craft.logicalPose().transformNormal(assist.motion());
            Vector3d wanted = craft.logicalPose().transformNormal(new Vector3d(main)).mul(50.0);
            // Adding wanted minus the current relative motion leaves a relative velocity of
            // exactly 50 along main, and adding the negated angular velocity cancels any spin. For
            // example, relative (3,0,0) with wanted (50,0,0) adds (47,0,0).
            handle.addLinearAndAngularVelocity(wanted.sub(relative), handle.getAngularVelocity(new Vector3d()).negate());
            assist.autopilot(true);
        }
        // Ticks before 30 only wait, apart from the one launch at 25.
        if (elapsed < 30) return false;
        AstralFlightAssist.step(assist, craft, handle);
        peakSpeed = Math.max(peakSpeed, assist.speed());
        Vector3d target = SpaceNavigation.targetInScene(craft,
                StellarBeaconSavedData.get(p.serverLevel())
                        .target(p.serverLevel(), assist.targetBeacon()));
        Vector3d centre = craft.logicalPose().transformPosition(new Vector3d(craft.getMassTracker().getCenterOfMass()));
        Vector3d axis = target.sub(centre).normalize();
        // Cosine between the main axis and the direction to the target; below -0.90 the nose
        // points away within about 26°, above 0.90 it points toward the target.
        double facing = craft.logicalPose().transformNormal(new Vector3d(main)).dot(axis);
        // Counts ticks spent in that autopilot phase, not separate turns.
        if (assist.autopilotStatus().equals("BRAKE TURNING")) turns++;
        if (facing < -0.90) {
            reversed = true;
            // A burn counts only while the craft is reversed and some east-facing engine has power
            // above 0.5.
            if (engines.stream().anyMatch(e -> e.getFacing() == Direction.EAST && e.getPower() > 0.5)) mainBurn = true;
        }
        // Logs every 80 ticks, which is four seconds at 20 ticks per second.
        if (elapsed % 80 == 0) {
            StellarAscent.LOGGER.info(
                    "MAIN BRAKE: t={} range={} relativeSpeed={} facing={} phase={} reversed={} mainBurn={}",
                    elapsed, assist.distance(), assist.speed(), facing, assist.autopilotStatus(), reversed, mainBurn);
        }
        if (elapsed > 60 && reversed && mainBurn && assist.distance() < 30.0
                && assist.speed() < 0.70 && facing > 0.90) {
            // More than five brake-turn ticks are required before a pass is accepted; otherwise it
            // throws.
            check(turns > 5, "strong-bank stop never issued a turn");
            // elapsed * 0.05 turns ticks into seconds at 20 ticks per second.
            StellarAscent.LOGGER.info(
                    "MAIN ENGINE BRAKING PASSED: actual weak reverse bank, physical hull reversal and strong native main burn, safe arrival and restored course; peak relative speed={} seconds={}",
                    peakSpeed, elapsed * 0.05);
            assist.autopilot(false);
            return true;
        }
        // Unless the pass returns first, the run fails at tick 2000, which is 100 seconds.
        check(elapsed < 2000, "main-engine braking never settled: range=" + assist.distance()
                + " speed=" + assist.speed() + " phase=" + assist.autopilotStatus());
        return false;
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private MainBrakeValidation() {}
}
