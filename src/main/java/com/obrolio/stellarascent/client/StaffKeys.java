/*
 * Registers one client-only key mapping during mod-bus key registration. It is active only in-game
 * and sits in the mod's own key category, so other mods' in-game bindings on the same key can
 * conflict with it.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** Client-only astral staff key binding, scoped to gameplay. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StaffKeys {
    /**
     * Uses a GLFW keysym code as the default key; players can rebind it.
     */
    public static final KeyMapping ASTRAL = new KeyMapping("key.stellarascent.astral_staff",
        KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 298,
        "key.categories.stellarascent");

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(ASTRAL);
    }

    private StaffKeys() {
    }
}
