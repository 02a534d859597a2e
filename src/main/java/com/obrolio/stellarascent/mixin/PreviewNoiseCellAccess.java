/*
 * Invoker for the noise chunk's private getInterpolatedState, giving outside code the block state
 * the chunk computes at its current position.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseChunk.class)
public interface PreviewNoiseCellAccess {
    @Invoker("getInterpolatedState")
    BlockState stellarAscent$state();
}
