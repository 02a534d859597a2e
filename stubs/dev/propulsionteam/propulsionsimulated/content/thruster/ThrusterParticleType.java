// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterParticleType: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

public enum ThrusterParticleType {
    PLUME, SMOKE
}
