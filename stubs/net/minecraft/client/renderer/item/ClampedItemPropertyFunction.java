// Plain stand-in for Minecraft's net.minecraft.client.renderer.item.ClampedItemPropertyFunction: only what this project calls.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ClampedItemPropertyFunction {
    float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);

    default float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) { return Math.clamp(unclampedCall(stack, level, entity, seed), 0.0F, 1.0F); }
}
