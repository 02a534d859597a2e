/*
 * Runs a scripted camera flight over the local huge-world surface and saves cloud screenshots.
 * Each tick() call returns early until a player, level, local huge world and weather sample exist
 * and no entry is under way. After 100 counted ticks it places an ArmorStand camera 30 blocks
 * above the sampled weather point and moves it along the face's local x axis. It saves six
 * screenshots at fixed offsets and returns the camera to the player, reporting true, once the
 * offset passes 220. The counter, camera and start point are static and persist between calls.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Flies a detached camera over the native huge surface and captures screenshots of cloud motion. */
public final class CloudMotionValidation {
    private static int ticks;
    private static ArmorStand camera;
    private static Vector3d start;
    private CloudMotionValidation() {
    }
    public static boolean tick(Minecraft mc) throws Exception {
        if (mc.player == null || mc.level == null || !ClientHugeWorld.local()
                || ClientUniverse.entering()) return false;
        // Stops the game pausing on focus loss and hides the HUD, so captures show only the scene.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = true;
        // The counter only advances on calls that pass the guards above.
        if (++ticks < 100) return false;
        HugeSurfaceFrame frame = ClientHugeWorld.frame(1F);
        var weather = frame == null ? null : PlanetWeatherRenderer.sample(mc.player.getEyePosition(), 1F);
        if (weather == null) return false;
        if (camera == null) {
            // Start point in the face's local coordinates, lifted 30 blocks.
            start = new Vector3d(weather.local());
            start.y += 30;
            camera = new ArmorStand(mc.level, mc.player.getX(), mc.player.getY(), mc.player.getZ());
            mc.setCameraEntity(camera);
        }
        int t = ticks - 100;
        // Advances 0.8 blocks per tick, e.g. 160 blocks by offset 200.
        double x = start.x + t * 0.8;
        // A sine with a 40-tick period; negative halves are clamped to 0, so the camera bobs up to
        // 2 blocks on every other half-period.
        double y = start.y + Math.max(0, Math.sin(t * Math.PI / 20)) * 2;
        CubeSurface.Face face = frame.patch().face();
        double radius = frame.patch().surface().halfExtent();
        Vector3d eye = frame.bodyToScene(face.toBody(x, radius + y, start.z));
        // The aim point is 1000 blocks ahead; it is raised 800 blocks before offset 120 and 80
        // after it, so the view tilts steeply up early and nearly level later.
        Vector3d look = frame.bodyToScene(face.toBody(x, radius + y + (t < 120 ? 800 : 80), start.z + 1_000));
        camera.setPos(eye.x, eye.y, eye.z);
        // Setting the previous positions too stops the renderer from interpolating from the last
        // frame.
        camera.xOld = camera.xo = eye.x; camera.yOld = camera.yo = eye.y; camera.zOld = camera.zo = eye.z;
        Vec3 look2 = new Vec3(look.x - eye.x, look.y - eye.y, look.z - eye.z);
        float yaw = (float) Math.toDegrees(Math.atan2(-look2.x, look2.z));
        // Minecraft pitch is positive when looking down, so the elevation angle is negated.
        float pitch = (float) -Math.toDegrees(Math.atan2(look2.y, Math.hypot(look2.x, look2.z)));
        camera.setYRot(yaw); camera.setXRot(pitch);
        camera.yRotO = yaw; camera.xRotO = pitch;
        // Six captures: three in the steep phase and three in the level phase.
        if (t == 30 || t == 60 || t == 90 || t == 150 || t == 180 || t == 210) {
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(mc.gameDirectory.toPath().resolve("dev178-cloud-motion-" + t + ".png"));
            }
            StellarAscent.LOGGER.info("CLOUD MOTION capture {}", t);
        }
        if (t > 220) { mc.setCameraEntity(mc.player); return true; }
        return false;
    }
}
