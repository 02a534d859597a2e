// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterForceProvider: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

public class ThrusterForceProvider {
    public static class ForceSample {}
}
