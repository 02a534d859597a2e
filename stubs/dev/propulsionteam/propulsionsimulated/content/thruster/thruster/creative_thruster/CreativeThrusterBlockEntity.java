// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster;

public class CreativeThrusterBlockEntity {
}
