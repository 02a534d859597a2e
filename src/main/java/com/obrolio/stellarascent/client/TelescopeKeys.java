/*
 * Registers the NEXT key mapping on the mod event bus, bound to R by default, under the mod's own
 * key category.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/** Key for selecting the next telescope target. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class TelescopeKeys {
    public static final KeyMapping NEXT = new KeyMapping("key.stellarascent.telescope_next", GLFW.GLFW_KEY_R, "key.categories.stellarascent");
    @SubscribeEvent public static void register(RegisterKeyMappingsEvent event) { event.register(NEXT); }
    private TelescopeKeys() {}
}
