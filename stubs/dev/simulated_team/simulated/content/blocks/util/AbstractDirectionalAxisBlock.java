// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.util.AbstractDirectionalAxisBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.util;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A block that faces a direction and turns about an axis across it. */
public abstract class AbstractDirectionalAxisBlock extends Block {
    public AbstractDirectionalAxisBlock(Properties properties) { super(properties); }

    /** The direction the block faces (up when it has no facing). */
    public static Direction getDirectionOfAxis(BlockState state) {
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
    }
}
