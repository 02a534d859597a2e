// Plain stand-in for Minecraft's net.minecraft.world.level.block.SnowLayerBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class SnowLayerBlock extends Block {
    public SnowLayerBlock(Properties properties) { super(properties); }
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LAYERS); }
}
