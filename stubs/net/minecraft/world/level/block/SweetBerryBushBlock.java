// Plain stand-in for Minecraft's net.minecraft.world.level.block.SweetBerryBushBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SweetBerryBushBlock extends BushBlock {
    /**
     * No default state is registered here, unlike Minecraft, whose default has AGE 0.
     */
    public SweetBerryBushBlock(Properties properties) { super(properties); }
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AGE); }
}
