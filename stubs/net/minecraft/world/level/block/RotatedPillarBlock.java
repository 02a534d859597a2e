// Plain stand-in for Minecraft's net.minecraft.world.level.block.RotatedPillarBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class RotatedPillarBlock extends Block {
    public RotatedPillarBlock(Properties properties) { super(properties); registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Y)); }
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(AXIS); }
}
