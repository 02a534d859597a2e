/*
 * Toggles free placement on the client. A key mapping, P by default, is registered on the mod bus,
 * and on each client tick every queued press flips the current state. Each flip is written to the
 * local player's persistent data under StellarFreePlacement, sent to the server as a
 * PlacementOrientationPacket and shown on the action bar.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.PlacementOrientationPacket;
import com.obrolio.stellarascent.world.PlacementOrientation;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class PlacementOrientationClient {
    public static final KeyMapping TOGGLE = new KeyMapping(
            "key.stellarascent.placement_orientation", InputConstants.KEY_P, "key.categories.stellarascent");

    private PlacementOrientationClient() {}

    public static boolean enabled() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Reports off whenever no local player exists.
        return player != null && PlacementOrientation.enabled(player);
    }

    /** Key registration is a mod-bus event, so it is subscribed on the mod bus. */
    @EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        // Each queued click is handled as its own toggle, so several presses in one tick are not
        // merged into one.
        while (TOGGLE.consumeClick()) {
            boolean enabled = !enabled();
            minecraft.player.getPersistentData().putBoolean("StellarFreePlacement", enabled);
            PacketDistributor.sendToServer(new PlacementOrientationPacket(enabled));
            minecraft.player.displayClientMessage(
                    Component.literal("Free placement: " + (enabled ? "ON" : "OFF")), true);
        }
    }
}
