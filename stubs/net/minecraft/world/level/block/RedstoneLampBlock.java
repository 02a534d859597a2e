// Plain stand-in for Minecraft's net.minecraft.world.level.block.RedstoneLampBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Nothing here lights or darkens the lamp from redstone power, unlike Minecraft's lamp.
 */
public class RedstoneLampBlock extends Block {
    public RedstoneLampBlock(Properties properties) { super(properties); registerDefaultState(stateDefinition.any().setValue(LIT, false)); }
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }
}
