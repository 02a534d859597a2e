// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LinkedTypewriterBlock extends Block {
    public LinkedTypewriterBlock(Properties properties) { super(properties); }

    /** A typewriter has no properties of its own. */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); }
    /** A typewriter is placed in its default state. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { return super.getStateForPlacement(context); }
    /** The outline: a low box half a block high. */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.box(0, 0, 0, 16, 8, 16); }
}
