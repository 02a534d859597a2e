// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.RedstoneLinkBlock: only what this project calls.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.foundation.block.IBE;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A redstone link on a face: sends its redstone input on its frequency, or (RECEIVER) puts out what it hears. */
public class RedstoneLinkBlock extends Block implements IBE<RedstoneLinkBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty RECEIVER = BooleanProperty.create("receiver");
    public static final BlockEntityType<RedstoneLinkBlockEntity> TYPE = new BlockEntityType<>((pos, state) -> new RedstoneLinkBlockEntity(RedstoneLinkBlock.TYPE, pos, state), java.util.Set.of());

    /**
     * Only the block state is kept here: this stub neither reads neighbouring redstone nor gives
     * off a signal, whereas Create's link block does both.
     */
    public RedstoneLinkBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(POWERED, false).setValue(RECEIVER, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, POWERED, RECEIVER); }
    @Override public Class<RedstoneLinkBlockEntity> getBlockEntityClass() { return RedstoneLinkBlockEntity.class; }
    @Override public BlockEntityType<? extends RedstoneLinkBlockEntity> getBlockEntityType() { return TYPE; }
}
