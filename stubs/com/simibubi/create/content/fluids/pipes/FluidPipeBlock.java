// Plain stand-in for the host mod com.simibubi.create.content.fluids.pipes.FluidPipeBlock: only what this project calls.
package com.simibubi.create.content.fluids.pipes;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A pipe: open on each face where a connection property is set; waterloggable. */
public abstract class FluidPipeBlock extends PipeBlock implements IBE<FluidPipeBlockEntity>, IWrenchable {
    public FluidPipeBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, false));
    }

    public static BooleanProperty property(Direction d) {
        return switch (d) { case NORTH -> NORTH; case SOUTH -> SOUTH; case EAST -> EAST; case WEST -> WEST; case UP -> UP; case DOWN -> DOWN; };
    }
    public static boolean isOpenAt(BlockState state, Direction d) { return state.hasProperty(property(d)) && state.getValue(property(d)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(BlockStateProperties.WATERLOGGED);
    }

    @Override public Class<FluidPipeBlockEntity> getBlockEntityClass() { return FluidPipeBlockEntity.class; }

    /** A straight pipe along the axis. */
    public BlockState getAxisState(Direction.Axis axis) {
        BlockState state = defaultBlockState();
        for (Direction d : Direction.values()) state = state.setValue(property(d), d.getAxis() == axis);
        return state;
    }
    /** Opens the faces towards neighbouring pipes; a pipe with no neighbour keeps the preferred face open. */
    public BlockState updateBlockState(BlockState state, Direction preferred, Direction ignore, BlockAndTintGetter world, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (d == ignore) continue;
            // Only other pipes count as neighbours here; Create also opens faces towards other
            // fluid-holding blocks.
            state = state.setValue(property(d), world.getBlockState(pos.relative(d)).getBlock() instanceof FluidPipeBlock);
        }
        boolean open = false;
        for (Direction d : Direction.values()) open |= isOpenAt(state, d);
        if (preferred != null && !open) state = state.setValue(property(preferred), true);
        return state;
    }
    /** Takes a bracket off the clicked pipe; pipes here carry no brackets. */
    public boolean tryRemoveBracket(UseOnContext context) { return false; }
}
