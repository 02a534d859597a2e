// Plain stand-in for the host mod com.simibubi.create.foundation.blockEntity.SmartBlockEntity: only what this project calls.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A block entity made of behaviours, each ticked, saved and loaded with it. */
public abstract class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        for (BlockEntityBehaviour b : list) behaviours.put(b.getType(), b);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) { return (T) behaviours.get(type); }

    /** Runs once before the first tick. */
    public void initialize() {
        initialized = true;
        for (BlockEntityBehaviour b : behaviours.values()) b.initialize();
    }
    public void tick() {
        if (!initialized && level != null) initialize();
        for (BlockEntityBehaviour b : behaviours.values()) b.tick();
    }
    public void remove() { for (BlockEntityBehaviour b : behaviours.values()) b.unload(); }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours.values()) b.write(tag, registries, clientPacket);
    }
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour b : behaviours.values()) b.read(tag, registries, clientPacket);
    }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { write(tag, registries, false); }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { read(tag, registries, false); }
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { CompoundTag tag = new CompoundTag(); write(tag, registries, true); return tag; }

    /** Tells the level's watchers that this block entity changed. */
    public void sendData() { if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); }
    public void notifyUpdate() { setChanged(); sendData(); }
    /**
     * Always false in this stub, unlike Create, where a block entity can report itself virtual
     * when it is shown in a virtual level rather than the real world.
     */
    public boolean isVirtual() { return false; }
}
