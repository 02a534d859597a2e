// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterData: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

public class ThrusterData {
}
