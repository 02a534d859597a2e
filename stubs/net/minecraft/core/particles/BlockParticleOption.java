// Plain stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption: only what this project calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** A particle showing a block (break dust and the like). */
public record BlockParticleOption(ParticleType<BlockParticleOption> getType, BlockState getState) implements ParticleOptions {
}
