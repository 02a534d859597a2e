// Plain stand-in for Minecraft's net.minecraft.world.level.block.LayeredCauldronBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LayeredCauldronBlock extends Block {
    /**
     * Registers no default state; Minecraft's starts at LEVEL 1.
     */
    public LayeredCauldronBlock(Properties properties) { super(properties); }
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LEVEL); }
}
