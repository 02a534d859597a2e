// Plain stand-in for the host mod com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour: only what this project calls.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** One part of a smart block entity's work. */
public abstract class BlockEntityBehaviour {
    public SmartBlockEntity blockEntity;

    public BlockEntityBehaviour(SmartBlockEntity blockEntity) { this.blockEntity = blockEntity; }

    public abstract BehaviourType<?> getType();

    /** The behaviour of a type on a block entity, or null. */
    public static <T extends BlockEntityBehaviour> T get(net.minecraft.world.level.block.entity.BlockEntity be, BehaviourType<T> type) {
        return be instanceof SmartBlockEntity smart ? smart.getBehaviour(type) : null;
    }

    public void initialize() {}
    public void tick() {}
    public void unload() {}
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {}
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {}

    public Level getWorld() { return blockEntity.getLevel(); }
    public BlockPos getPos() { return blockEntity.getBlockPos(); }
}
