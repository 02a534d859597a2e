// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.velocity_sensor;

public class VelocitySensorBlockEntity {
}
