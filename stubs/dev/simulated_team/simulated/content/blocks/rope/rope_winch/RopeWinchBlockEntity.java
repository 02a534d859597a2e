// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

public class RopeWinchBlockEntity {
}
