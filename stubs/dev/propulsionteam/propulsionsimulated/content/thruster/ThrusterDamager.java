// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterDamager: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

/** Hurts what stands in a thruster's exhaust; the host applies it, nothing here calls into it. */
public class ThrusterDamager {
}
