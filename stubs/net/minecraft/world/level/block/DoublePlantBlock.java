// Plain stand-in for Minecraft's net.minecraft.world.level.block.DoublePlantBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class DoublePlantBlock extends BushBlock {
    public DoublePlantBlock(Properties properties) { super(properties); registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER)); }
    /** Sets the lower half at the position and the upper half above it. */
    public static void placeAt(LevelAccessor level, BlockState state, BlockPos pos, int flags) {
        // Unlike Minecraft, this does not copy waterlogging from the blocks being replaced.
        level.setBlock(pos, state.setValue(HALF, DoubleBlockHalf.LOWER), flags);
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), flags);
    }
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(HALF); }
}
