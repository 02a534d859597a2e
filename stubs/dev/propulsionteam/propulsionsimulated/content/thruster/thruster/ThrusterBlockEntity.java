// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.thruster;

public class ThrusterBlockEntity {
}
