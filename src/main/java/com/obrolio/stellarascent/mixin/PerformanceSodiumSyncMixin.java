package com.obrolio.stellarascent.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/*
 * Intentionally empty mixin on Minecraft with priority 900.
 */
@Mixin(value = Minecraft.class, priority = 900)
public abstract class PerformanceSodiumSyncMixin {
}
