/*
 * Steps the client through render distances 2, 8, 16 and 32, checking that native terrain drawing
 * and the server's view distance follow each one; tick returns true once all four pass. Static
 * fields carry progress between calls. phase indexes DISTANCES and is -1 before the start, and
 * changed stamps when the distance was last set. serverDistance is written by a task queued on the
 * integrated server and read on a later call.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

final class NativeDistanceValidation {
   private static final int[] DISTANCES = new int[]{2, 8, 16, 32};
   private static int phase = -1;
   private static long changed;
   /**
    * Volatile because the server thread writes it while the client thread reads it.
    */
   private static volatile int serverDistance = -1;

   static boolean tick(Minecraft mc) {
      mc.options.keyUp.setDown(false);
      mc.player.setXRot(45.0F);
      mc.player.setDeltaMovement(Vec3.ZERO);
      if (phase < 0) {
         phase = 0;
         select(mc);
      }
      long elapsed = System.nanoTime() - changed;
      ClientSubLevel body = ClientHugeWorld.body();
      if (body == null) return false;
      NativeDistanceDiagnostics render = (NativeDistanceDiagnostics)body.getRenderData();
      int wanted = DISTANCES[phase];
      int actual = render.stellarAscent$farthestVisibleChunk();
      // After a one-second grace period, drawing any chunk beyond the chosen distance fails at
      // once.
      if (elapsed > 1_000_000_000L && actual > wanted) {
         throw new IllegalStateException("Native detail ignored render distance " + wanted + ": " + actual);
      }
      UUID id = mc.player.getUUID();
      // The answer arrives asynchronously, so the value queued now is only seen on a later call.
      mc.getSingleplayerServer().execute(() ->
         serverDistance = HugeWorldRuntime.validationViewDistance(mc.getSingleplayerServer().getPlayerList().getPlayer(id)));
      // A phase passes only after three seconds and once the server reports the same distance.
      if (elapsed < 3_000_000_000L || serverDistance != wanted) return false;
      if (render.stellarAscent$visibleSections() == 0) throw new IllegalStateException("Distance fixture has no visible native terrain");
      StellarAscent.LOGGER.info("NATIVE DISTANCE PASSED: slider={} server={} farthestDrawn={} visibleSections={}", wanted, serverDistance, actual, render.stellarAscent$visibleSections());
      if (++phase == DISTANCES.length) {
         NativeColumnGeometry.validate();
         HugeSurfaceRenderer.validateCoverageIndex();
         ClientRingAsteroids.validateCache(ClientUniverse.renderObserver(mc.gameRenderer.getMainCamera().getPosition(), 1f));
         return true;
      }
      select(mc);
      return false;
   }

   private static void select(Minecraft mc) {
      mc.options.renderDistance().set(DISTANCES[phase]);
      mc.options.broadcastOptions();
      changed = System.nanoTime();
      // Reset so that a reading from the previous phase cannot pass the new one.
      serverDistance = -1;
   }

   private NativeDistanceValidation() {}
}
