// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

public class PhysicsAssemblerBlockEntity {
}
