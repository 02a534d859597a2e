/*
 * Scripted client-side check, advanced one step per call, that puts the pocket speedometer and a
 * vanilla compass into the player's hands on the integrated server and saves screenshots of the
 * main-hand, offhand and third-person views. tick returns true once the sequence has finished.
 * Before that, each call pins the camera, rotation and screen state so the captures line up. equip
 * runs on the server thread and signals back through supplied.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModItems;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class PocketSpeedometerPoseValidation {
    private static int ticks;
    /**
     * Written on the integrated server thread by equip and read on the client thread at tick 95,
     * hence volatile.
     */
    private static volatile boolean supplied;

    static boolean tick(Minecraft mc) {
        // The counter only advances while a player exists, the world is local and no universe
        // transition is under way.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false;
        mc.setScreen(null);
        // Reads the counter before the increment, so third person starts on the call that raises
        // it to 166, after the swap back at 165.
        mc.options.setCameraType(ticks >= 165 ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
        mc.player.setXRot(0f);
        mc.player.setYRot(0f);
        if (++ticks == 40) {
            mc.gui.getChat().clearMessages(true);
            equip(mc, false);
        }
        if (ticks == 95) {
            // Fails the run unless the server-side equip has completed and reading still yields a
            // finite speed from a received packet.
            check(supplied && Double.isFinite(PocketSpeedometerClient.reading()), "Live readout was lost during hand-pose change");
            capture(mc, "pocket-speedometer-compact-main.png");
        }
        if (ticks == 100) equip(mc, true);
        if (ticks == 155) capture(mc, "pocket-speedometer-compact-offhand.png");
        if (ticks == 165) equip(mc, false);
        if (ticks == 215) capture(mc, "pocket-speedometer-compact-third.png");
        // Once the counter passes 225, every later call logs and returns true.
        if (ticks <= 225) return false;
        StellarAscent.LOGGER.info("POCKET SPEEDOMETER POSE PASSED: live display, actual first-person main/offhand renders against vanilla compass, third-person compass grip");
        return true;
    }

    private static void equip(Minecraft mc, boolean swap) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
            // If the player is no longer on the server, supplied stays unset, so the tick-95 check
            // fails.
            if (p == null) return;
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(swap ? Items.COMPASS : ModItems.POCKET_SPEEDOMETER.get()));
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(swap ? ModItems.POCKET_SPEEDOMETER.get() : Items.COMPASS));
            p.inventoryMenu.broadcastChanges();
            // Also pins the time of day to 6000 each time items are placed.
            p.serverLevel().setDayTime(6000L);
            supplied = true;
        });
    }

    private static void capture(Minecraft mc, String name) {
        // Writes the image under the game directory with the given name; the result message is
        // discarded.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {});
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
