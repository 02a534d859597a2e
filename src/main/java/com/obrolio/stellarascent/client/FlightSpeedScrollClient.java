/*
 * Lets a creative-mode player change flight speed with Ctrl plus the mouse wheel while flight is
 * enabled, sending each wheel step to the server. The scroll handler consumes the event only when
 * a step was sent, and each step opens a two-second window. While that window is open, the tick
 * handler shows the current requested speed in the action bar.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.network.FlightSpeedScrollPacket;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class FlightSpeedScrollClient {
    /**
     * System.nanoTime deadline for showing the speed message; 0 means none pending.
     */
    private static long feedbackUntil;

    /**
     * Highest priority lets a cancelled scroll stop before other handlers use the wheel.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        long window = mc.getWindow().getWindow();
        boolean control =
                InputConstants.isKeyDown(window,
                        GLFW.GLFW_KEY_LEFT_CONTROL)
                || InputConstants.isKeyDown(window,
                        GLFW.GLFW_KEY_RIGHT_CONTROL);
        if (adjust(event.getScrollDeltaY(), control))
            event.setCanceled(true);
    }

    /**
     * Returns true only when a packet was sent, which is what tells the caller to cancel the
     * scroll; any open screen, non-creative player, disabled flight, zero or non-finite delta
     * leaves the wheel alone.
     */
    static boolean adjust(double wheel, boolean control) {
        Minecraft mc = Minecraft.getInstance();
        if (!control || mc.screen != null || mc.player == null
                || !mc.player.isCreative()
                || !ClientSpaceState.flight().enabled()
                || !Double.isFinite(wheel) || wheel == 0) return false;
        PacketDistributor.sendToServer(
                new FlightSpeedScrollPacket(wheel));
        feedbackUntil = System.nanoTime() + 2_000_000_000L;
        return true;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null
                || !ClientSpaceState.flight().enabled()) {
            // Clearing the deadline stops a stale message from appearing when flight is turned
            // back on.
            feedbackUntil = 0;
            return;
        }
        // Refreshing every second tick keeps the action-bar text visible until the deadline
        // passes.
        if (System.nanoTime() < feedbackUntil
                && mc.player.tickCount % 2 == 0) {
            mc.player.displayClientMessage(Component.literal(
                    "Flight speed: "
                    + FlightSettings.format(
                            ClientSpaceState.flight().requested())
                    + " | Ctrl + wheel"), true);
        }
    }

    private FlightSpeedScrollClient() {}
}
