// Plain stand-in for the host mod com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity: only what this project calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/** A kinetic block entity that makes rotation and drives the blocks joined to it by shafts. */
public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    /** Set after a move: the next tick drives the network again. */
    public boolean reActivateSource;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** The speed this generator makes. */
    public float getGeneratedSpeed() { return 0; }

    @Override public void tick() {
        super.tick();
        if (reActivateSource) { reActivateSource = false; updateGeneratedRotation(); }
    }

    /**
     * Takes the generated speed and gives it to every kinetic block entity reached through faces that
     * both sides have shafts on (gear ratios are not modelled: all turn at the generated speed).
     */
    public void updateGeneratedRotation() {
        float previous = speed;
        speed = getGeneratedSpeed();
        source = null;
        if (previous != speed) onSpeedChanged(previous);
        if (level == null) return;
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<KineticBlockEntity> open = new ArrayDeque<>();
        seen.add(worldPosition);
        open.add(this);
        while (!open.isEmpty()) {
            KineticBlockEntity at = open.poll();
            BlockState state = at.getBlockState();
            if (!(state.getBlock() instanceof IRotate rotate)) continue;
            for (Direction face : Direction.values()) {
                if (!rotate.hasShaftTowards(level, at.getBlockPos(), state, face)) continue;
                BlockPos next = at.getBlockPos().relative(face);
                if (!seen.add(next)) continue;
                BlockEntity be = level.getBlockEntity(next);
                if (!(be instanceof KineticBlockEntity kinetic) || kinetic instanceof GeneratingKineticBlockEntity) continue;
                BlockState nextState = kinetic.getBlockState();
                if (!(nextState.getBlock() instanceof IRotate nextRotate) || !nextRotate.hasShaftTowards(level, next, nextState, face.getOpposite())) continue;
                float old = kinetic.getSpeed();
                // No stress is counted here; in Create an overloaded network stops turning.
                kinetic.setSpeed(speed);
                kinetic.setSource(speed == 0 ? null : worldPosition);
                if (old != speed) kinetic.onSpeedChanged(old);
                kinetic.sendData();
                open.add(kinetic);
            }
        }
    }
}
