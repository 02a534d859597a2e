// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchRenderer: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

public class RopeWinchRenderer {
}
