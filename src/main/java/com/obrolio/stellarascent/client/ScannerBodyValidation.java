/*
 * Runs a four-stage check, one client tick per call. Stages 0 and 2 ask the server thread for a
 * body record. Stages 1 and 3 show that record in the scanner screen, wait for the body portrait
 * to draw, check atlas filtering and save a screenshot. scan and failure are volatile because the
 * server thread writes them and the client thread reads them.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Opens a planet and a moon in the alien-scanner field-record screen and saves a screenshot of each. */
final class ScannerBodyValidation {
    private static int stage, ticks;
    private static long before;
    private static volatile CompoundTag scan;
    private static volatile Throwable failure;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Scanner body preview", failure);
        if (stage >= 4) return true;
        if (stage == 0 || stage == 2) {
            // Stage 0 requests entry 0 and stage 2 entry 6. stage is advanced before the request,
            // and scan is cleared so the wait below starts fresh.
            int planet = stage == 0 ? 0 : 6; stage++; ticks = 0; scan = null;
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    scan = DiscoveryService.body(p, UniverseRegistry.entry(planet));
                } catch (Throwable t) { failure = t; }
            });
            return false;
        }
        // Waits for the server task; a failing task surfaces through failure on a later tick
        // instead.
        if (scan == null) return false;
        // On the first tick that has a scan, records the portrait draw count and opens the screen
        // with the GUI shown.
        if (ticks++ == 0) { before = DiscoveryBodyPortrait.surveyedDraws; mc.options.hideGui = false; mc.setScreen(new AlienScannerScreen(scan)); }
        if (!(mc.screen instanceof AlienScannerScreen)) throw new IllegalStateException("Scanner screen was replaced before capture");
        // Capture needs at least 25 ticks and a rise in surveyed portrait draws since the screen
        // opened; after 200 ticks without a rise, the next line fails.
        if (ticks < 25 || (DiscoveryBodyPortrait.surveyedDraws <= before && ticks < 200)) return false;
        if (DiscoveryBodyPortrait.surveyedDraws <= before) throw new IllegalStateException("Field record used obsolete schematic texture");
        // Checks the entry matching this stage: 0 for stage 1 and 6 for stage 3.
        PlanetTerrainAtlas.validateHologramFiltering(stage == 1 ? 0 : 6);
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            // Stage 1's capture is saved as the planet image and stage 3's as the moon image, in
            // the game directory.
            image.writeToFile(mc.gameDirectory.toPath().resolve(stage == 1 ? "scanner027-planet.png" : "scanner027-moon.png"));
        } catch (IOException e) { throw new IllegalStateException(e); }
        StellarAscent.LOGGER.info("SURVEYED SCANNER BODY PASSED: planet={} actual field-record screen uses shared surface atlas with mip filtering", stage == 1 ? 0 : 6);
        // Closing and advancing moves stage 1 to 2 for the next request, or stage 3 to 4, which
        // ends the check.
        mc.setScreen(null); stage++;
        return stage >= 4;
    }
    private ScannerBodyValidation() {}
}
