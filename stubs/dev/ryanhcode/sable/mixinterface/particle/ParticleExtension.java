// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.particle.ParticleExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.particle;

public class ParticleExtension {
}
