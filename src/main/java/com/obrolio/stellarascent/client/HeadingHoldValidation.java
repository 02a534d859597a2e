/*
 * Checks that Heading Hold, engaged with no destination, steers a tilted ship back toward its
 * captured attitude through the linked typewriter's keys while the ship coasts. tick is called
 * once per server tick. On its first call (stage 0) it engages the mode, captures the lock, checks
 * that the lock survives save and load, then tilts and launches the ship. Later calls sample the
 * error until 300 game ticks have passed, then run the final checks. Progress is kept in static
 * fields between calls.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.physics.HeadingHold;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.navigation.NavigationControls;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Proves the real linked typewriter/thruster path of Heading Hold without a destination. */
final class HeadingHoldValidation {
    /**
     * stage 0 runs the setup once; keys counts calls on which the typewriter had any key pressed.
     */
    private static int stage, keys;
    private static long start;
    /**
     * initial is the angle error just after the tilt; error is the latest sample.
     */
    private static double initial, error;
    private static Vector3d position;
    private static Quaterniond lock;

    static boolean tick(ServerPlayer p, ServerSubLevel ship, AstralFlightAssistBlockEntity assist, LinkedTypewriterBlockEntity writer) {
        long now = p.serverLevel().getGameTime();
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        HugeSurfaceFrame frame = SpaceNavigation.frame(ship);
        if (stage == 0) {
            // A target planet of -1 leaves no planet selected, matching the targetPlanet() < 0
            // check at the end.
            assist.targetPlanet(-1); assist.mode(AstralFlightAssistBlockEntity.Mode.HEADING);
            // Moves the player to the point one block above the assist block's centre, transformed
            // from ship space to world space, before the menu request is sent.
            Vector3d control = ship.logicalPose().transformPosition(new Vector3d(assist.getBlockPos().getX() + .5, assist.getBlockPos().getY() + 1.5, assist.getBlockPos().getZ() + .5));
            p.setPos(control.x, control.y, control.z);
            NavigationControls.receive(p, new NavigationRequest(assist.getBlockPos(), 6, "", 1));
            require(assist.autopilot(), "menu can engage Heading Hold without saving a destination");
            // One flight assist tick, run with a synthetic post-tick event, captures the heading
            // lock before the ship is disturbed.
            AstralFlightAssist.tick(new ServerTickEvent.Post(() -> true, p.server));
            lock = assist.headingLock(); require(lock != null, "heading captured without a target");
            CompoundTag save = assist.saveWithoutMetadata(p.registryAccess());
            // A fresh block entity loaded from the saved tag must report the same mode and
            // autopilot state, and a lock equal to the original within 1e-12.
            AstralFlightAssistBlockEntity restored = new AstralFlightAssistBlockEntity(assist.getBlockPos(), assist.getBlockState());
            restored.loadAdditional(save, p.registryAccess());
            require(restored.headingHold() && restored.autopilot() && restored.headingLock() != null && restored.headingLock().equals(lock, 1.0e-12), "mode and inertial attitude survive save/load");
            // Tilts the orientation by 0.12, -0.16 and 0.10 radians about x, y and z, teleports
            // the body there, and refreshes the last pose and the bounds.
            Pose3d pose = ship.logicalPose(); pose.orientation().rotateXYZ(.12, -.16, .10);
            handle.teleport(pose.position(), pose.orientation()); ship.updateLastPose(); ship.forceUpdateGlobalBounds();
            // Set a cruise velocity of 25 along x and cancel any spin.
            handle.addLinearAndAngularVelocity(new Vector3d(25, 0, 0).sub(handle.getLinearVelocity(new Vector3d())), handle.getAngularVelocity(new Vector3d()).negate());
            // The angle error right after the tilt is the baseline that the final check requires
            // to be halved.
            initial = HeadingHold.error(lock, pose.orientation(), frame.cosmicToScene()).length();
            position = new Vector3d(pose.position()); start = now; stage = 1; return false;
        }
        error = HeadingHold.error(lock, ship.logicalPose().orientation(), frame.cosmicToScene()).length();
        // Counts sampled calls, not individual key presses: one per call with any key held.
        if (!writer.getPressedKeys().isEmpty()) keys++;
        if (now - start > 20L && now % 40L == 0L) StellarAscent.LOGGER.info("HEADING HOLD SAMPLE: elapsed={} angle={} keys={} phase={} altitude={}", now - start, error, writer.getPressedKeys(), assist.autopilotStatus(), frame.patch().surface().fromBody(frame.sceneToBody(ship.logicalPose().position())).height());
        // Sampling runs for 300 game ticks from the setup tick.
        if (now - start < 300L) return false;
        require(error < initial * .5 && keys > 5, "wired thrusters restore heading: " + initial + " -> " + error + " keys=" + keys);
        // Moving more than 100 from the start shows that position is not held while attitude is.
        require(ship.logicalPose().position().distance(position) > 100, "ship coasts without position hold");
        require(assist.targetPlanet() < 0 && assist.coordinates() == null && assist.targetBeacon() == null && assist.targetDiscovery().isBlank(), "no destination required");
        require(!assist.arrivalSignal(), "no range arrival signal in heading mode");
        StellarAscent.LOGGER.info("HEADING HOLD NATIVE PASSED: no target, real typewriter and thrusters, initial={} final={} coast={} key samples={}, save/load preserves attitude", initial, error, ship.logicalPose().position().distance(position), keys);
        // Turns autopilot off before reporting completion.
        assist.autopilot(false); return true;
    }

    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
}
