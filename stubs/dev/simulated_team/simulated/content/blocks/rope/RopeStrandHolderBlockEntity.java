// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A block entity that holds a rope end. */
public interface RopeStrandHolderBlockEntity {
    RopeStrandHolderBehavior getBehavior();
    /** Where the rope end sits, in the block's level (plot) coordinates. */
    Vec3 getAttachmentPoint(BlockPos pos, BlockState state);
}
