/*
 * Defines the trailer block, an iron-like mountable device whose TrailerBlockEntity recomputes its
 * power when the block is placed, when any neighbour changes, and every ten game ticks on the
 * server.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class TrailerBlock extends MountableDeviceBlock {
    public TrailerBlock() { super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(3.5F).noOcclusion()); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TrailerBlockEntity(pos, state); }

    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        refresh(level, pos);
    }

    /**
     * Any neighbour update triggers a refresh, whichever block changed.
     */
    @Override public void neighborChanged(BlockState s, Level l, BlockPos p, Block b, BlockPos n, boolean moving) { refresh(l, p); }

    private static void refresh(Level l, BlockPos p) {
        // Does nothing when the position holds no TrailerBlockEntity.
        if (l.getBlockEntity(p) instanceof TrailerBlockEntity trailer) trailer.refreshPower();
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return !level.isClientSide && type == ModBlocks.TRAILER_ENTITY.get() ? (l, p, s, entity) -> {
            // Adds a periodic refresh alongside the event-driven ones: at game time 120 it
            // refreshes, at 125 it does not; clients get no ticker.
            if (l.getGameTime() % 10L == 0L) ((TrailerBlockEntity) entity).refreshPower();
        } : null;
    }
}
