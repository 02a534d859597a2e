// Plain stand-in for the host mod dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState: only what this project calls.
package dev.ryanhcode.sable.physics.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class VoxelNeighborhoodState {
    public static boolean isLiquid(BlockState state) { return !state.getFluidState().isEmpty(); }
}
