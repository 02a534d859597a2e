// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster;

public class SolidFuelThrusterBlockEntity {
}
