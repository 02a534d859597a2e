// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener: only what this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

@FunctionalInterface
public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
