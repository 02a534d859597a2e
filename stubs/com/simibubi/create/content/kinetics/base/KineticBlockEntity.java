// Plain stand-in for the host mod com.simibubi.create.content.kinetics.base.KineticBlockEntity: only what this project calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity that turns at a speed (rpm, signed) given by the source that drives it. */
public abstract class KineticBlockEntity extends SmartBlockEntity {
    /** The generator this one's speed comes from, or null. */
    public BlockPos source;
    protected float speed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public boolean hasSource() { return source != null; }
    public void setSource(BlockPos source) { this.source = source; }

    /** Speed changed from the given value. */
    public void onSpeedChanged(float previousSpeed) {}
    /** Leaves the network: no speed and no source. */
    public void clearKineticInformation() { speed = 0; source = null; }
    /** The block is about to move; it stops turning until placed again. */
    public void warnOfMovement() { setChanged(); }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
        if (source != null) tag.putLong("Source", source.asLong());
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
        source = tag.contains("Source") ? BlockPos.of(tag.getLong("Source")) : null;
    }
}
