// Plain stand-in for Minecraft's net.minecraft.world.level.block.WallTorchBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class WallTorchBlock extends Block {
    /**
     * No default state is registered here, unlike Minecraft, whose default faces north.
     */
    public WallTorchBlock(Properties properties) { super(properties); }
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
}
