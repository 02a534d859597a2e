// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorRedstoneLinkBehaviour: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster;

public class VectorRedstoneLinkBehaviour {
}
