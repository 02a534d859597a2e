// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import net.minecraft.core.BlockPos;

import java.util.UUID;

/** A rope end fixed to the rope holder block at a position, in the sub-level with that id (null: the world). */
public record RopeAttachment(RopeAttachmentPoint point, UUID subLevelID, BlockPos blockAttachment) {
}
