// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope;

public class RopeStrandHolderBehavior {
}
