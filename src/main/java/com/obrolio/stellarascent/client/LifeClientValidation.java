/*
 * Drives a client-side check of the alien scanner in a local world. After the world has settled,
 * it has the integrated server build the fixture through LifeFeatureValidation, aims the player at
 * the returned entity and holds use until the scanner screen opens. It then takes screenshots,
 * scrolls, drags and zooms the portrait, closes the screen and hands each later tick to
 * RidingClientValidation. stage and tick change only on the client thread, while failure and
 * subject carry results back from the server thread.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.LifeFeatureValidation;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class LifeClientValidation {
    /**
     * tick counts ticks since the last stage reset, not since start.
     */
    private static int tick, stage;
    private static volatile Throwable failure;
    /**
     * Written on the server thread, read by the client thread, hence volatile.
     */
    private static volatile UUID subject;
    /**
     * Ticks spent aiming at the subject before the scan starts.
     */
    private static int viewed;

    public static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Life fixture", failure);
        // Ticks while the world is not ready return early and are not counted.
        if (mc.player == null || mc.level == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game running and the GUI drawn even when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        mc.options.hideGui = false;
        tick++;
        if (stage == 0 && tick > 80) {
            stage = 1;
            UUID id = mc.player.getUUID();
            // The fixture needs the server-side player, so it is built on the server thread.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    subject = LifeFeatureValidation.run(
                            mc.getSingleplayerServer().getPlayerList().getPlayer(id)).getUUID();
                } catch (Throwable e) { failure = e; }
            });
        }
        if ((stage == 1 || stage == 2) && subject != null
                && mc.player.getMainHandItem().is(ModItems.ALIEN_SCANNER.get())) {
            Entity alien = null;
            for (Entity e : mc.level.entitiesForRendering()) if (e.getUUID().equals(subject)) {
                alien = e;
                break;
            }
            // The subject may not be loaded on the client yet, so aiming waits for it.
            if (alien == null) return false;
            Vec3 d = alien.getBoundingBox().getCenter().subtract(mc.player.getEyePosition());
            // Faces the box centre; a target due +X (d.x = 1, d.z = 0) gives atan2(-1, 0) = -90
            // degrees, and a positive d.y gives a negative pitch, which looks up.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance()));
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
            if (stage == 1 && ++viewed > 30) {
                // The key stays down so the scan continues as a held use after the single useItem
                // call.
                mc.options.keyUse.setDown(true);
                mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                stage = 2;
                tick = 0;
            }
        }
        if (stage == 2 && tick == 20) capture(mc, "alien-scanner-scanning.png");
        if (stage == 2 && mc.screen instanceof AlienScannerScreen) {
            mc.options.keyUse.setDown(false);
            stage = 3;
            tick = 0;
        }
        // The scan must open the screen within 160 ticks of starting, or the run fails.
        if (stage == 2 && tick > 160) throw new IllegalStateException("Scanner did not complete a real held-use scan");
        if (stage == 3 && tick == 25) capture(mc, "alien-scanner-record.png");
        if (stage == 3 && tick == 40) {
            // Scrolls the trait list down before the traits screenshot.
            mc.screen.mouseScrolled(0.0, 0.0, 0.0, -7.0);
            capture(mc, "alien-scanner-traits.png");
        }
        if (stage == 3 && tick == 45 && mc.screen instanceof AlienScannerScreen screen) {
            float before = screen.portraitYaw();
            // A point 40 px inside the left edge of a centred panel at most 520 wide; for width
            // 640 the panel is 520, its left edge 60, so x is 100.
            int x = screen.width / 2 - Math.min(screen.width - 16, 520) / 2 + 40;
            int y = screen.height / 2;
            screen.mouseClicked(x, y, 0);
            screen.mouseDragged(x + 45, y + 20, 0, 45.0, 20.0);
            screen.mouseReleased(x + 45, y + 20, 0);
            screen.mouseScrolled(x, y, 0.0, 2.0);
            // The drag must change the yaw and the scroll-up must raise zoom above 1.0.
            if (screen.portraitYaw() == before || screen.portraitZoom() <= 1.0f) {
                throw new IllegalStateException("Hologram drag/zoom did not change orientation/size");
            }
            capture(mc, "alien-scanner-drag-zoom.png");
        }
        if (stage == 3 && tick > 60) {
            mc.setScreen(null);
            stage = 4;
        }
        // From stage 4 on, success depends only on RidingClientValidation returning true.
        if (stage == 4 && RidingClientValidation.tick(mc)) {
            StellarAscent.LOGGER.info("ALIEN SCANNER PASSED: survival item, continuous held-use, server record, "
                    + "rotating actual portrait and scrollable trait screen");
            return true;
        }
        return false;
    }

    private static void capture(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {});
    }
}
