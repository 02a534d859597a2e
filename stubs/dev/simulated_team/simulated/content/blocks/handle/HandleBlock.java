// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.handle.HandleBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.handle;

public class HandleBlock {
}
