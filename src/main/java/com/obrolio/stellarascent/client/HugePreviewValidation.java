/*
 * Moves the player through three preview positions on the server and saves a screenshot at each
 * once the surface renderer is ready. begin resets to step 0 and calls move. tick, called each
 * client tick, waits at least 60 ticks for transit over the expected planet, then validates the
 * renderer, captures, and moves on, returning true after the third capture.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;

/**
 * Captures an orbital preview of Aster, then an orbital and a near preview of Sol.
 */
final class HugePreviewValidation {
    private int step;
    private int ticks;

    void begin(Minecraft mc) {
        step = 0;
        move(mc);
    }

    private void move(Minecraft mc) {
        mc.options.keyUp.setDown(false);
        mc.options.keyJump.setDown(false);
        ticks = 0;
        UUID id = mc.player.getUUID();
        // A local copy makes the server lambda use the step as it was at request time rather than
        // a later increment.
        int requestedStep = step;
        IntegratedServer server = mc.getSingleplayerServer();
        // Step 0 passes both flags false, step 1 sets only the first, and step 2 sets both.
        server.execute(() -> HugeWorldRuntime.validationClientPreview(
                server.getPlayerList().getPlayer(id), requestedStep > 0, requestedStep == 2));
    }

    boolean tick(Minecraft mc) throws IOException {
        if (++ticks > 400)
            throw new IllegalStateException("Huge preview never became ready at step " + step);
        // Step 0 expects planet 0; steps 1 and 2 expect the planet the registry finds at (0, 0).
        int planet = step > 0 ? UniverseRegistry.find(0, 0).planet() : 0;
        if (mc.player == null || !ClientUniverse.transit() || ClientUniverse.planet() != planet
                || !HugeSurfaceRenderer.available(planet) || ticks < 60) return false;
        HugeSurfaceRenderer.validate();
        String name = step == 0 ? "huge-aster-orbit.png"
                : step == 1 ? "huge-sol-orbit.png" : "huge-sol-near.png";
        // try-with-resources closes the native image once it is written.
        try (NativeImage picture = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            picture.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
        StellarAscent.LOGGER.info("HUGE CLIENT PREVIEW: captured {} with real-scale GPU terrain", name);
        if (++step == 3) return true;
        move(mc);
        return false;
    }
}
