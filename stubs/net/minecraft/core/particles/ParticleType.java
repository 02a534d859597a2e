// Plain stand-in for Minecraft's net.minecraft.core.particles.ParticleType: only what this project calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is dropped here; the game keeps it.
     */
    protected ParticleType(boolean overrideLimiter) {}
}
