/*
 * Defines the research key mapping, with K as the default key, and registers it while the client
 * sets up its key mappings.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Subscribes the static register method on the mod event bus for the physical client only, so key
 * registration never runs on a dedicated server.
 */
@EventBusSubscriber(modid="stellarascent",value=Dist.CLIENT,bus=EventBusSubscriber.Bus.MOD)
public final class ResearchKeys { public static final KeyMapping OPEN=new KeyMapping("key.stellarascent.research",InputConstants.KEY_K,"key.categories.stellarascent"); private ResearchKeys(){} @SubscribeEvent public static void register(RegisterKeyMappingsEvent event){event.register(OPEN);} }
