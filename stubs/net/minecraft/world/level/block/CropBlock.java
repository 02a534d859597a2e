// Plain stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class CropBlock extends BushBlock {
    public CropBlock(Properties properties) { super(properties); }
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
    public int getMaxAge() { return 7; }
    /**
     * Reads AGE directly, whereas Minecraft reads getAgeProperty(), which beetroots override.
     */
    public int getAge(BlockState state) { return state.getValue(AGE); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
}
