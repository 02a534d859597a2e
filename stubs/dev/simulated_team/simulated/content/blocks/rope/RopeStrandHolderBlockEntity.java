// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope;

public interface RopeStrandHolderBlockEntity {
}
