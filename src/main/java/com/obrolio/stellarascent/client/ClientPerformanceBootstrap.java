/*
 * Registers a client-only mod-bus listener that, during client setup, queues work onto the main
 * thread: clamping for the physical world, initialising ScannerFeedback and installing
 * ContraptionLibraryClient::open as the library item's client open hook.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.library.ContraptionLibraryItem;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client setup work, run on the main thread during client setup.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientPerformanceBootstrap {

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // enqueueWork runs the lambda on the main thread, because setup events may fire off it.
        event.enqueueWork(() -> {
            clampForPhysicalWorld();
            ScannerFeedback.init();
            ContraptionLibraryItem.clientOpen = ContraptionLibraryClient::open;
        });
    }

    public static void clampForPhysicalWorld() {
    }

    private ClientPerformanceBootstrap() {
    }
}
