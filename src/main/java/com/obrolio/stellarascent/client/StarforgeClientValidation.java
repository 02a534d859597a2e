/*
 * Runs a client-tick state machine that checks the starforge end to end. Server-side steps are
 * submitted to the integrated server through `StarforgeValidation`, and their futures are polled
 * each tick. The stages go home, wait until the player is at a star, do the stellar setup, and
 * wait for completion, retrying whenever the server reports false. Then the open screen is checked
 * at several resolutions, a screenshot is written, and the sound events and texture are verified.
 * Returns true once everything has passed, and throws after 2400 ticks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.starforge.StarforgeMenu;
import com.obrolio.stellarascent.world.starforge.StarforgeValidation;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

final class StarforgeClientValidation {
    private StarforgeClientValidation() {}

    /**
     * `stage` is the current step and `ticks` counts `tick` calls made while a player exists;
     * `entered` is the `ticks` value when the current wait began, used for the 10-tick delays.
     */
    private static int stage, ticks, entered;
    /**
     * The future of the latest server task; each stage checks `isDone` before `join`, so the
     * client thread never blocks, and `join` rethrows server failures.
     */
    private static CompletableFuture<?> work;

    static boolean tick(Minecraft minecraft) throws Exception {
        if (minecraft.player == null) return false;
        minecraft.options.pauseOnLostFocus = false;
        if (++ticks > 2400) throw new IllegalStateException("Starforge fixture timed out: " + stage);
        IntegratedServer server = minecraft.getSingleplayerServer();
        UUID id = minecraft.player.getUUID();
        if (stage == 0) {
            // Waits until the huge world is local and the player is not in the middle of entering.
            if (!ClientHugeWorld.local() || ClientUniverse.entering()) return false;
            work = server.submit(() -> {
                // Checked exceptions are wrapped so the lambda fits `submit`, and the failure
                // surfaces through `join`.
                try { StarforgeValidation.home(server.getPlayerList().getPlayer(id)); } catch (Exception e) { throw new RuntimeException(e); }
            });
            stage = 1;
            return false;
        }
        if (stage == 1) {
            if (!work.isDone()) return false;
            work.join();
            work = server.submit(() -> StarforgeValidation.atStar(server.getPlayerList().getPlayer(id)));
            stage = 2;
            return false;
        }
        if (stage == 2) {
            if (!work.isDone()) return false;
            // If the player is not yet at a star, the machine returns to stage 1; there the
            // finished future is joined again and `atStar` is resubmitted.
            if (!Boolean.TRUE.equals(work.join())) { stage = 1; return false; }
            work = server.submit(() -> { StarforgeValidation.stellar(server.getPlayerList().getPlayer(id)); });
            stage = 3;
            entered = ticks;
            return false;
        }
        if (stage == 3) {
            if (!work.isDone()) return false;
            work.join();
            // After the stellar step finishes, waits at least 10 ticks from submission before
            // asking whether the work completed.
            if (ticks - entered < 10) return false;
            work = server.submit(() -> StarforgeValidation.completed(server.getPlayerList().getPlayer(id)));
            stage = 4;
            return false;
        }
        if (stage == 4) {
            if (!work.isDone()) return false;
            // If not complete, the machine returns to stage 3, which waits another 10 ticks and
            // asks again.
            if (!Boolean.TRUE.equals(work.join())) { stage = 3; entered = ticks; return false; }
            stage = 5;
            entered = ticks;
            return false;
        }
        if (stage == 5 && ticks - entered > 10) {
            if (!(minecraft.screen instanceof StarforgeClient.StarforgeScreen screen)) return false;
            // Re-initialises the screen at each size, from 240×135 up to 1920×1080; `GuiFit` must
            // produce a viewport, and every 16-pixel slot must lie within the 250×204 panel.
            for (int[] size : new int[][]{{240, 135}, {320, 180}, {640, 360}, {1920, 1080}}) {
                screen.init(minecraft, size[0], size[1]);
                GuiViewport viewport = GuiFit.viewport(screen);
                if (viewport == null) throw new IllegalStateException("Forge menu not fitted");
                for (var slot : ((StarforgeMenu)screen.getMenu()).slots) {
                    if (slot.x < 0 || slot.y < 0 || slot.x + 16 > 250 || slot.y + 16 > 204)
                        throw new IllegalStateException("Forge slot clipped");
                }
            }
            // Restores the layout for the real window size before the screenshot is taken.
            minecraft.resizeDisplay();
            stage = 6;
            entered = ticks;
            return false;
        }
        if (stage == 6 && ticks - entered > 10) {
            try (var image = net.minecraft.client.Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
                image.writeToFile(minecraft.gameDirectory.toPath().resolve("starforge-gui.png"));
            }
            if (minecraft.getSoundManager().getSoundEvent(net.minecraft.resources.ResourceLocation.parse("stellarascent:starforge.hum")) == null
                    || minecraft.getSoundManager().getSoundEvent(net.minecraft.resources.ResourceLocation.parse("stellarascent:starforge.complete")) == null) {
                throw new IllegalStateException("Starforge sounds missing");
            }
            net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = minecraft.getTextureAtlas(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)
                    .apply(net.minecraft.resources.ResourceLocation.parse("stellarascent:block/dark_matter"));
            // Fails if the lookup returned the missing-texture sprite, meaning the dark matter
            // texture is not in the block atlas.
            if (sprite.contents().name().equals(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation()))
                throw new IllegalStateException("Dark matter tank texture not stitched");
            // Closes the screen before reporting success.
            minecraft.setScreen(null);
            StellarAscent.LOGGER.info("STARFORGE CLIENT VERIFIED: real container, fitted layouts at small/large resolutions, original sound events and tank texture stitched");
            return true;
        }
        return false;
    }
}
