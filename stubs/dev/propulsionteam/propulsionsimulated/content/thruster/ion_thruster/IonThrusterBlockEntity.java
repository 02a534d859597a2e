// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster.IonThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster;

public class IonThrusterBlockEntity {
}
