// Plain stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: only what this project calls.
package net.minecraft.core.particles;

/** A particle kind without settings: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

    @Override public SimpleParticleType getType() { return this; }
}
