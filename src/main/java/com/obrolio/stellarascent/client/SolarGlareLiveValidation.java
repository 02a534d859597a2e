/*
 * Once performance timing has ended, this code briefly turns the local fixture player toward the
 * primary light source so the glare renderer's pending screenshot shows glare, then puts the pose
 * back. completed is polled repeatedly: it returns true if the fixture or glare is off or the
 * screenshot is done, and false while still waiting. The first waiting call saves rotation,
 * previous-tick angles and camera orientation in an Aim record and applies new angles. Later calls
 * only check that the world and player are unchanged. Any failure restores the saved pose before
 * rethrowing.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.SkyBodyLighting;
import com.obrolio.stellarascent.universe.UniverseTravel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Live fixture aim for the original AFTER_LEVEL solar glare shader path. */
final class SolarGlareLiveValidation {
   private static final boolean FIXTURE = Boolean.getBoolean("stellarascent.hugeClientValidation")
      && Boolean.getBoolean("stellarascent.hugeClientPerformance");
   /**
    * Set while a temporary pose is applied and cleared by restore.
    */
   private static Aim aim;
   /**
    * Counts waiting polls. More than 120 fails the proof.
    */
   private static int ticks;

   private SolarGlareLiveValidation() {
   }

   static boolean completed(Minecraft minecraft) {
      // The visual proof runs only after performance timing has finished.
      if (!FIXTURE || !SolarGlareRenderer.ENABLED) return true;
      try {
         if (GpuFrameTimings.measuring()) throw new IllegalStateException("Live glare aim attempted during performance timing");
         if (SolarGlareRenderer.screenshotCompleted()) {
            restore(minecraft);
            return true;
         }
         if (!SolarGlareRenderer.screenshotPending()) {
            throw new IllegalStateException("Live glare screenshot was not requested by the actual shader validation");
         }
         // The aim math relies on the camera being the local player's first-person view, so a
         // remote universe view, the telescope and free flight are all rejected.
         if (minecraft.level == null || minecraft.player == null || minecraft.getCameraEntity() != minecraft.player
            || !minecraft.options.getCameraType().isFirstPerson() || ClientUniverse.remote() != null
            || StellarTelescope.magnifying() || FreeFlightCamera.active(minecraft.player)) {
            throw new IllegalStateException("Live glare proof needs the actual local fixture player camera");
         }
         if (++ticks > 120) throw new IllegalStateException(
            "Actual local glare draw/screenshot did not arrive within 120 post-timing fixture ticks");
         if (aim != null) {
            // Hold the temporary pose until the screenshot has completed; it is restored then.
            if (aim.level != minecraft.level || aim.player != minecraft.player) {
               throw new IllegalStateException("Live glare proof changed fixture world/player");
            }
            return false;
         }

         Camera camera = minecraft.gameRenderer.getMainCamera();
         float partial = camera.getPartialTickTime();
         // Current angles are interpolated with the camera's partial tick so they match the
         // rotation the camera was built from.
         float currentYaw = Mth.rotLerp(partial, minecraft.player.yRotO, minecraft.player.getYRot());
         float currentPitch = Mth.lerp(partial, minecraft.player.xRotO, minecraft.player.getXRot());
         SkyBodyLighting frame = ClientStellarLight.skyFrame(ClientUniverse.catalog()
            .system(ClientUniverse.system()));
         // Direction from the rendered observer to the sky frame's body at index 0, then rotated
         // from cosmic into scene space and normalized.
         Vec3 toSun = frame.position(0).subtract(ClientUniverse.renderObserver(camera.getPosition(), partial));
         Vec3 sceneSun = UniverseTravel.rotate(ClientUniverse.cosmicToScene(partial), toSun).normalize();
         // Derive the angles from the composed camera basis rather than from the player's angles alone.
         Angles sun = aim(camera.rotation(), currentYaw, currentPitch,
            new Vector3f((float) sceneSun.x, (float) sceneSun.y, (float) sceneSun.z));
         // Aims 10 degrees of yaw and 7 of pitch away from the source so it sits off center. Pitch
         // is clamped to ±88 degrees.
         float yaw = sun.yaw + 10f;
         float pitch = Math.clamp(sun.pitch + 7f, -88f, 88f);
         // Both the current and previous-tick angles are saved, along with a copy of the camera
         // rotation, so restore can undo the pose and its interpolation.
         aim = new Aim(minecraft.level, minecraft.player, minecraft.player.getYRot(), minecraft.player.getXRot(),
            minecraft.player.yRotO, minecraft.player.xRotO, new Quaternionf(camera.rotation()));
         minecraft.player.setYRot(yaw);
         minecraft.player.setXRot(pitch);
         // Previous-tick angles are set as well, so interpolation does not sweep in from the old
         // view.
         minecraft.player.yRotO = yaw;
         minecraft.player.xRotO = pitch;
         StellarAscent.LOGGER.info("SOLAR GLARE LIVE AIM REQUESTED: disposable local player only, after all timing; actual primary source; awaiting original AFTER_LEVEL renderer and screenshot; no movement/focus/FOV changes");
         return false;
      } catch (RuntimeException | Error problem) {
         restore(minecraft);
         throw problem;
      }
   }

   record Angles(float yaw, float pitch) {
   }

   /** Converts a scene-space source direction into player yaw/pitch, using the composed
    *  camera basis with the player's own rotation removed. */
   static Angles aim(Quaternionfc camera, float currentYaw, float currentPitch, Vector3fc source) {
      // A squared length under 0.5 rejects zero and degenerate directions. The source is
      // normalized again below.
      if (!source.isFinite() || source.lengthSquared() < 0.5f) throw new IllegalArgumentException("Invalid live primary source");
      // Rebuilds the rotation that the player's own yaw and pitch contribute. Removing it from the
      // camera rotation leaves the rest of the composed basis, and the conjugate maps scene
      // directions into that basis.
      Quaternionf invariant = new Quaternionf()
         .rotationYXZ((float) Math.toRadians(180.0F - currentYaw), (float) Math.toRadians(-currentPitch), 0f);
      Quaternionf inverseBasis = new Quaternionf(camera).mul(invariant.conjugate()).normalize().conjugate();

      // In that basis a source at (0, 0, 1) gives yaw 0 and pitch 0, and one at (0, 1, 0) gives
      // pitch -90.
      Vector3f local = inverseBasis.transform(new Vector3f(source)).normalize();
      if (!local.isFinite()) throw new IllegalArgumentException("Invalid live camera basis");
      return new Angles(
         (float) Math.toDegrees(Math.atan2(-local.x, local.z)),
         (float) Math.toDegrees(-Math.asin(Math.clamp(local.y, -1f, 1f))));
   }

   private static void restore(Minecraft minecraft) {
      Aim old = aim;
      aim = null;
      // aim is cleared before anything else, so repeated calls restore at most once.
      if (old == null) return;
      old.player.setYRot(old.yaw);
      old.player.setXRot(old.pitch);
      old.player.yRotO = old.oldYaw;
      old.player.xRotO = old.oldPitch;
      // The camera orientation is written back only if the same world and player are still
      // current. The player's angles are restored either way.
      if (minecraft.level == old.level && minecraft.player == old.player)
         ((PlanetCameraRayAccess) minecraft.gameRenderer.getMainCamera()).stellarAscent$orientation(old.camera);
      StellarAscent.LOGGER.info("SOLAR GLARE LIVE AIM RESTORED: original fixture yaw/pitch/interpolation and composed camera after {} post-timing ticks", ticks);
   }

   private record Aim(Object level, LocalPlayer player, float yaw, float pitch,
                      float oldYaw, float oldPitch, Quaternionf camera) {
   }
}
