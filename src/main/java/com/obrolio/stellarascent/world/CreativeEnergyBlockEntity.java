package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Endless energy source for creative builds. Every creative energy block hands out the same
 * storage, which gives any amount asked of it and takes nothing in.
 */
public final class CreativeEnergyBlockEntity extends BlockEntity {
    /**
     * A single shared instance with no per-block state; nothing about it is saved.
     */
    public static final IEnergyStorage ENERGY = new IEnergyStorage() {
        @Override public int receiveEnergy(int toReceive, boolean simulate) { return 0; }
        // Every request is granted in full, simulated or not; a negative request gets 0.
        @Override public int extractEnergy(int toExtract, boolean simulate) { return Math.max(0, toExtract); }
        // It always reports itself full, so callers never see it as empty.
        @Override public int getEnergyStored() { return Integer.MAX_VALUE; }
        @Override public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    };

    public CreativeEnergyBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.CREATIVE_ENERGY_ENTITY.get(), pos, state);
    }
}
