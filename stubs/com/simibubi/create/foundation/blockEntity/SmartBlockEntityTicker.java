// Plain stand-in for the host mod com.simibubi.create.foundation.blockEntity.SmartBlockEntityTicker: only what this project calls.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

/** Ticks a smart block entity once a game tick (its behaviours with it). */
public class SmartBlockEntityTicker<T extends BlockEntity> implements BlockEntityTicker<T> {
    @Override public void tick(Level level, BlockPos pos, BlockState state, T blockEntity) {
        if (blockEntity instanceof SmartBlockEntity smart && !smart.isRemoved()) smart.tick();
    }
}
