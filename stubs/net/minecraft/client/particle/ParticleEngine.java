// Plain stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: only what this project calls.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/** The live particles and the providers that make them by type. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Queue<Particle> particles = new ArrayDeque<>();
    protected ClientLevel level;

    public void setLevel(ClientLevel level) { this.level = level; particles.clear(); }
    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }

    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        Particle particle = provider == null || level == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    /**
     * Particles are added at once and with no cap, unlike Minecraft, which holds new particles
     * until the next tick and keeps at most 16384 per render type.
     */
    public void add(Particle particle) { particles.add(particle); }

    public void tick() { particles.forEach(this::tickParticle); particles.removeIf(p -> !p.isAlive()); }

    private void tickParticle(Particle particle) { particle.tick(); }
}
