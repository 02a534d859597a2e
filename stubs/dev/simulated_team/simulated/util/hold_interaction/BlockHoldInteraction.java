// Plain stand-in for the host mod dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction: only what this project calls.
package dev.simulated_team.simulated.util.hold_interaction;

public class BlockHoldInteraction {
}
