// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

public class RopeAttachment {
}
