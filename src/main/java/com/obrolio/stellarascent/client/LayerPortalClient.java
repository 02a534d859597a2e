/*
 * Makes the layer portal block draw with the translucent render layer on the client. On client
 * setup it queues that render-layer assignment as setup work, so the block's see-through parts
 * render.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class LayerPortalClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Client setup events can run in parallel with other mods, so enqueueWork defers the
        // registry-wide render-layer change to the main thread.
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
                (Block) ModBlocks.LAYER_PORTAL.get(), RenderType.translucent()));
    }
}
