// Plain stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only what this project calls.
package net.minecraft.core.particles;

/** A particle to show, with its settings. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
