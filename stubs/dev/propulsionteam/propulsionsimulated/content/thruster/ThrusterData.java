// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterData: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

/** The thrust a thruster last produced, in thrust units. */
public class ThrusterData {
    private float thrust;

    public float getThrust() { return thrust; }
    public void setThrust(float thrust) { this.thrust = thrust; }
}
