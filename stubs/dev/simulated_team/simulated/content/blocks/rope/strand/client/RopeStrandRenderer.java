// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.client.RopeStrandRenderer: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

public class RopeStrandRenderer {
}
