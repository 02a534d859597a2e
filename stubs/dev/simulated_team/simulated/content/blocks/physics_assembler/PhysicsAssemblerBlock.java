// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.physics_assembler;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The block that turns the blocks stuck to its sticky face into a sub-level. */
public class PhysicsAssemblerBlock extends Block {
    public PhysicsAssemblerBlock(Properties properties) { super(properties); }

    /** The sticky face: the block's facing (up when it has none). */
    public static Direction getStickyFacing(BlockState state) {
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
    }
}
