/*
 * Self-check, enabled only by a system property, that drives fresh ImpactRumble instances through
 * ImpactShakeClient.present with synthetic ComputeCameraAngles events on the real main camera. It
 * runs five checks for each of four targets: fresh impact accepted and capped, zero accessibility,
 * duplicate packet with the menu gate, foreign body, and rejoin. It throws IllegalStateException
 * at the first failed requirement. Live player and camera state is recorded first and compared
 * afterwards, and the count of passed cases is logged.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.ImpactTarget;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;

final class ImpactShakeValidation {
    static void validate() {
        // Boolean.getBoolean reads a JVM system property, so the check is off unless the property
        // is set to true.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            return;
        }
        if (GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Impact motion proof during frame timing");
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            throw new IllegalStateException("Impact motion proof needs a live player");
        }
        LocalPlayer player = mc.player;
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 position = player.position(), movement = player.getDeltaMovement();
        float yaw = player.getYRot(), pitch = player.getXRot(); float fall = player.fallDistance;
        // The rotation is copied, so a later change to the camera's orientation can be detected
        // against it.
        Vec3 cameraPosition = camera.getPosition(); Quaternionf cameraRotation = new Quaternionf(camera.rotation());
        Integer fov = mc.options.fov().get();
        int cases = 0;
        // Two native bodies and two asteroids, one with the minimum long id and one with id zero.
        for (ImpactTarget body : List.of(ImpactTarget.body(0, 1), ImpactTarget.body(0, 2),
                ImpactTarget.asteroid(0, Long.MIN_VALUE), ImpactTarget.asteroid(0, 0L))) {
            // A fresh rumble and a fresh place object per target keep the cases independent of
            // each other and of the live MOTION.
            ImpactRumble motion = new ImpactRumble();
            Object world = new Object();
            motion.context(world, body, body);
            // Born at 10.1 at distance 0, with radius 40 and energy 10000.
            ImpactRumble.Event impact = new ImpactRumble.Event(ImpactRumble.Key.cosmic(73L), 10.1,
                    body, ImpactTarget.UNKNOWN, 0.0, 40.0, 10000.0);
            // An empty snapshot at time 10.0 comes first. The impact born at 10.1 then arrives in
            // the snapshot at 10.2.
            motion.snapshot(0, 20L, 10.0, List.of(), 0.0, true);
            motion.snapshot(0, 24L, 10.2, List.of(impact), 0.1, true);
            require(motion.activeCount() == 1, "Local body impact was not accepted");
            // Starting angles: yaw 20, pitch -12, roll 0, so any offset shows up as a difference
            // from these values.
            ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(camera, 0.5, 20.0F, -12.0F, 0.0F);
            ImpactShakeClient.present(event, motion, 0.23, 1.0, true);
            require(event.getYaw() != 20.0F || event.getPitch() != -12.0F || event.getRoll() != 0.0F,
                    "Actual camera-angle event received no rumble");
            // Each axis may move at most 1.25 degrees from its start.
            require(Math.abs(event.getYaw() - 20.0F) <= 1.25 && Math.abs(event.getPitch() + 12.0F) <= 1.25
                    && Math.abs(event.getRoll()) <= 1.25, "Actual camera-angle event exceeded amplitude cap");
            cases++;
            ViewportEvent.ComputeCameraAngles reduced = new ViewportEvent.ComputeCameraAngles(camera, 0.5, 20.0F, -12.0F, 0.0F);
            ImpactShakeClient.present(reduced, motion, 0.23, 0.0, true);
            require(reduced.getYaw() == 20.0F && reduced.getPitch() == -12.0F && reduced.getRoll() == 0.0F,
                    "Zero accessibility setting retained shake");
            cases++;
            // The same tick and content arrive again at a later presentation time.
            motion.snapshot(0, 24L, 10.2, List.of(impact), 0.25, true);
            require(motion.activeCount() == 1, "Repeated packet queued another impulse");
            ViewportEvent.ComputeCameraAngles blocked = new ViewportEvent.ComputeCameraAngles(camera, 0.5, 20.0F, -12.0F, 0.0F);
            // An unpresentable frame must leave the angles alone and empty the rumble.
            ImpactShakeClient.present(blocked, motion, 0.23, 1.0, false);
            require(blocked.getYaw() == 20.0F && blocked.getPitch() == -12.0F && blocked.getRoll() == 0.0F
                    && motion.activeCount() == 0, "Menu/foreign camera suppression retained motion");
            cases++;
            // Switches to a string place and an asteroid in system 1. The live impact on the
            // original body must then be rejected.
            motion.context(world, "changed-native-body", ImpactTarget.asteroid(1, 17L));
            motion.live(new ImpactRumble.Event(ImpactRumble.Key.cosmic(74L), 10.2,
                    body, ImpactTarget.UNKNOWN, 0.0, 40.0, 10000.0), 0.3, true);
            require(motion.activeCount() == 0, "Other body/system impact leaked to occupied body");
            cases++;
            // A new place object with the same body stands for rejoining; the already-seen
            // snapshot must not be replayed.
            motion.context(new Object(), body, body);
            motion.snapshot(0, 24L, 10.2, List.of(impact), 0.3, true);
            require(motion.activeCount() == 0, "Rejoin replayed the persistent impact snapshot");
            cases++;
        }
        require(player.position().equals(position) && player.getDeltaMovement().equals(movement)
                        && player.getYRot() == yaw && player.getXRot() == pitch && player.fallDistance == fall,
                "Impact presentation mutated player state");
        // The Integer FOV is compared with equals, not by identity.
        require(camera.getPosition().equals(cameraPosition) && camera.rotation().equals(cameraRotation)
                        && mc.options.fov().get().equals(fov),
                "Impact event consumer mutated physical camera/FOV");
        StellarAscent.LOGGER.info("IMPACT SHAKE CAMERA PARITY PASSED: {} isolated target-key/actual ComputeCameraAngles cases; planet/moon/asteroid keys including seed zero, fresh/dedup/history, accessibility and menu gates; live player position/velocity/aim/fall, actual camera pose and FOV unchanged; bounded 1.25 degree cosmetic angles only", cases);
    }

    /**
     * Throws with the given message when the condition is false, ending validation at the first
     * failure.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private ImpactShakeValidation() {
    }
}
