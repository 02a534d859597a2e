/*
 * Puts a dragon compass in both hands of the local player, fixes a first-person view at yaw and
 * pitch 0 and sets a fixed world time on the server thread, then saves a screenshot. tick is
 * called every client tick and returns true once the run is over.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModItems;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

final class CompassModelValidation {
    private static int ticks;

    static boolean tick(Minecraft mc) {
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        if (++ticks == 50) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.setScreen(null);
            mc.player.setXRot(0);
            mc.player.setYRot(0);
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DRAGON_COMPASS.get()));
                p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.DRAGON_COMPASS.get()));
                p.serverLevel().setDayTime(6000);
            });
        }
        // The hands are captured 50 ticks after setup, and the callback ignores the result
        // message.
        if (ticks == 100)
            Screenshot.grab(mc.gameDirectory, "dev248-compass-hands.png", mc.getMainRenderTarget(), m -> { });
        // Completion is reported from tick 116 onward, after the screenshot tick.
        return ticks > 115;
    }
}
