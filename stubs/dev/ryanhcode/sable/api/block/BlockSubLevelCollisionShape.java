// Plain stand-in for the host mod dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape: only what this project calls.
package dev.ryanhcode.sable.api.block;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with its own collision shape for sub-level physics. */
public interface BlockSubLevelCollisionShape {
    VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state);
}
