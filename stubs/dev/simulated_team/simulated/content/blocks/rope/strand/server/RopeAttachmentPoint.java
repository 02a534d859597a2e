// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

public enum RopeAttachmentPoint {
    START, END
}
