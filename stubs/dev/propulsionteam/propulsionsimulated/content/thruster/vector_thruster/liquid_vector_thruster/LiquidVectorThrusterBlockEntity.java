// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.liquid_vector_thruster.LiquidVectorThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.liquid_vector_thruster;

public class LiquidVectorThrusterBlockEntity {
}
