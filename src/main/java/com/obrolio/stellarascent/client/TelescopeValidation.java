/*
 * Runs an automated client check of the telescope as a stage machine advanced by tick, which
 * throws on any failed check and returns true only after every stage passes. Stage 0 finds the
 * home planet's moon and uses the integrated server to put the player in creative, place them away
 * from the moon, give them the telescope and run a spaceflight command. Stage 1 aims at the moon
 * and starts using the item, stage 2 zooms repeatedly and measures tracking, stage 3 checks a
 * manual pan, and stage 4 checks release. The frame handler fills projected, trackedFrames,
 * maxError and panPixels, which tick reads.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3d;

/** Client fixture validating telescope scoping, moving-target tracking, zoom, pan and release. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class TelescopeValidation {
  private static int stage;
  /**
   * Calls since the last stage change; reset to 0 on each transition.
   */
  private static int ticks;
  /**
   * Body index of the home moon; 0 means none was found.
   */
  private static int moon;
  private static int trackedFrames;
  /**
   * Set by frame when the projection matches the expected telescope field of view; cleared before
   * stage 3 so that stage needs a fresh match.
   */
  private static boolean projected;
  private static double distance;
  /**
   * Largest on-screen distance of the moon from the view centre during stage 2.
   */
  private static double maxError;
  /**
   * Latest on-screen distance during stage 3, expected to equal the pan.
   */
  private static double panPixels;

  public static boolean tick(Minecraft mc) throws Exception {
    if (mc.player == null || mc.level == null || !ClientUniverse.active()) return false;
    ticks++;
    if (stage == 0) {
      // Wait until the world is local and not mid-entry.
      if (!ClientHugeWorld.local() || ClientUniverse.entering()) return false;
      UniverseCatalog.SystemSpec system = ClientUniverse.catalog().system(0);
      // Picks the first moon whose parent is registry entry 0's body; if none matches, moon stays
      // 0 and the next check fails the fixture.
      for (int i = 0; i < system.bodies().size(); i++) {
        if (((UniverseCatalog.BodySpec) system.bodies().get(i)).kind() == UniverseCatalog.Kind.MOON
            && ((UniverseCatalog.BodySpec) system.bodies().get(i)).parent() == UniverseRegistry.entry(0).body()) {
          moon = i;
          break;
        }
      }
      if (moon == 0) throw new IllegalStateException("Telescope fixture has no home moon");
      Vec3 target = ClientUniverse.body(moon);
      // The fixture sits two million moon radii away, using the radius in AU.
      distance = StellarSizes.radiusAU((UniverseCatalog.BodySpec) system.bodies().get(moon), true) * 2.0e6;
      IntegratedServer server = mc.getSingleplayerServer();
      UUID id = mc.player.getUUID();
      // Server-side changes run on the server thread, looking the player up by UUID.
      server.execute(() -> {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        p.setGameMode(GameType.CREATIVE);
        UniverseTravel.approach(p, 0);
        UniverseTravel.storeAsteroidPosition(p,
            target.add(new Vec3(0.30, 0.70, 0.64).normalize().scale(distance)), Vec3.ZERO);
        UniverseService.send(p);
        // Put the real item in the selected slot so the fixture proves the
        // item-use path rather than injecting a camera directly.
        p.getInventory().setItem(p.getInventory().selected,
            new ItemStack((ItemLike) ModItems.TELESCOPE.get()));
        p.containerMenu.broadcastChanges();
        server.getCommands().performPrefixedCommand(
            p.createCommandSourceStack().withPermission(4), "spaceflight 20");
      });
      stage = 1;
      ticks = 0;
      return false;
    }
    if (stage == 1) {
      // Wait at least 40 ticks, for the pilot to be active and for the telescope to reach the main
      // hand.
      if (ticks < 40 || !ClientPilot.active()
          || !mc.player.getMainHandItem().is((Item) ModItems.TELESCOPE.get())) return false;
      mc.options.setCameraType(CameraType.FIRST_PERSON);
      // Yaw is atan2(-x, z) and pitch is -asin(y) of the scene-space direction, so (0, 0, 1) gives
      // yaw 0, pitch 0 and (0, 1, 0) gives pitch -90.
      Vec3 direction = UniverseTravel.rotate(ClientUniverse.cosmicToScene(),
          ClientUniverse.body(moon).subtract(ClientUniverse.observer())).normalize();
      FreeFlightCamera.aim((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)),
          (float) -Math.toDegrees(Math.asin(Math.clamp(direction.y, -1.0, 1.0))));
      // Holding the use key and calling useItem drives the real item-use path; with no return
      // afterwards, the same call continues into stage 2 with ticks at 0.
      mc.options.keyUse.setDown(true);
      mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
      StellarTelescope.zoomBy(1.0);
      stage = 2;
      ticks = 0;
      mc.mouseHandler.releaseMouse();
    }
    if (stage >= 2) {
      // Twenty ticks in, the player must be scoping and the telescope active.
      if (ticks == 20
          && (!mc.player.isScoping() || !StellarTelescope.active()))
        throw new IllegalStateException("Telescope did not activate native scoping");
      // Runs at ticks 0, 16, …, 144, ten calls in all.
      if (stage == 2 && ticks % 16 == 0 && ticks <= 144)
        StellarTelescope.zoomBy(4.0);
      if (stage == 2 && (ticks == 100 || ticks == 150)) OpticalContextValidation.check();
      // At tick 240 the projection must have matched, the moon must be the target, and at least 90
      // frames must have been tracked with no error over half a pixel.
      if (stage == 2 && ticks == 240) {
        if (!projected)
          throw new IllegalStateException("Telescope did not produce the optical projection");
        if (StellarTelescope.target() != moon || trackedFrames < 90 || maxError > 0.5)
          throw new IllegalStateException("Distant target lost or jittered: target="
              + StellarTelescope.target() + " frames=" + trackedFrames + " pixelError=" + maxError);
        HugeSurfaceRenderer.validate();
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
          image.writeToFile(mc.gameDirectory.toPath().resolve("huge-telescope.png"));
        }
        // Convert a pixel pan into degrees through the current focal length so the
        // check does not depend on the framebuffer resolution.
        double focal = mc.getWindow().getHeight() * 0.5 / Math.tan(
            Math.toRadians(TelescopeOptics.fov(mc.options.fov().get(), 1.0e9)) * 0.5);
        StellarTelescope.mouse(mc.player, Math.toDegrees(32.0 / focal) / 0.15,
            Math.toDegrees(16.0 / focal) / 0.15);
        projected = false;
        stage = 3;
        ticks = 0;
      }
      if (stage == 3 && ticks == 20) {
        // Requires zoom to equal 1.0e9 exactly and the measured offset to be within 2 pixels of
        // the requested pan.
        if (StellarTelescope.zoom() != 1.0e9 || !projected || StellarTelescope.target() != moon
            || Math.abs(panPixels - Math.hypot(32.0, 16.0)) > 2.0)
          throw new IllegalStateException("Maximum zoom/manual pan failed: zoom="
              + StellarTelescope.zoom() + ", projected=" + projected + ", target="
              + StellarTelescope.target() + ", pixels=" + panPixels);
        // Releasing the key and the item should end scoping; stage 4 checks it ten ticks later.
        mc.options.keyUse.setDown(false);
        mc.gameMode.releaseUsingItem(mc.player);
        stage = 4;
        ticks = 0;
      }
      if (stage == 4 && ticks == 10) {
        if (StellarTelescope.active())
          throw new IllegalStateException("Telescope did not release");
        StellarAscent.LOGGER.info("TELESCOPE FIXTURE PASSED: native item use, moving Moon at {} AU, continuous zoom to {} times, {} tracked frames with {} pixel error, manual pan {} pixels and release",
            distance, 1.0e9, trackedFrames, maxError, panPixels);
        return true;
      }
    }
    return false;
  }

  @SubscribeEvent
  public static void frame(RenderLevelStageEvent event) {
    // Runs only when the stellarascent.hugeClientTelescope system property is true, after the sky
    // pass, and while the telescope is active.
    if (!Boolean.getBoolean("stellarascent.hugeClientTelescope")
        || event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY || !StellarTelescope.active())
      return;
    // For a perspective matrix, m11 is 1 / tan(half vertical field of view); a match within 1%
    // counts as projected.
    double expected = 1.0 / Math.tan(Math.toRadians(TelescopeOptics.fov(
        Minecraft.getInstance().options.fov().get(), StellarTelescope.zoom())) * 0.5);
    if (Math.abs(event.getProjectionMatrix().m11() / expected - 1.0) < 0.01) projected = true;
    if ((stage == 2 || stage == 3) && StellarTelescope.precise()
        && StellarTelescope.target() == moon) {
      float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
      Vec3 observer = ClientUniverse.renderObserver(event.getCamera().getPosition(), partial);
      Vec3 relative = UniverseTravel.rotate(ClientUniverse.cosmicToScene(partial),
          ClientUniverse.body(moon).subtract(observer));
      Vector3d view = StellarTelescope.viewPosition(relative);
      // Tangent of the moon's angle off the view axis (view z is negative ahead) times m11 times
      // half the height gives pixels from centre. For example, 0.001 × 1000 × 500 gives 500
      // pixels.
      double pixelError = Math.hypot(view.x, view.y) / -view.z
          * event.getProjectionMatrix().m11() * Minecraft.getInstance().getWindow().getHeight() * 0.5;
      // Stage 2 keeps the worst error and counts frames; stage 3 keeps the latest offset as the
      // pan measurement.
      if (stage == 2) {
        maxError = Math.max(maxError, pixelError);
        trackedFrames++;
      } else panPixels = pixelError;
    }
  }

  private TelescopeValidation() {
  }
}
