// Plain stand-in for Minecraft's net.minecraft.world.level.block.SupportType: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public enum SupportType {
    FULL, CENTER, RIGID;

    /**
     * Ignores direction and type, unlike Minecraft.
     */
    public boolean isSupporting(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return state.isCollisionShapeFullBlock(level, pos); }
}
