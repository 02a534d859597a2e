// Plain stand-in for the host mod com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform: only what this project calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Where a small value slot sits on a block, in block-local coordinates (0..1). */
public abstract class ValueBoxTransform {
    protected float scale = 0.4f;

    public abstract Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state);

    /** Whether a block-local point lies within the slot's half-size of its centre. */
    public boolean testHit(LevelAccessor level, BlockPos pos, BlockState state, Vec3 localHit) {
        Vec3 offset = getLocalOffset(level, pos, state);
        return offset != null && localHit.distanceTo(offset) < scale / 2;
    }
}
