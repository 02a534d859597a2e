// Plain stand-in for the host mod com.simibubi.create.content.fluids.tank.FluidTankBlockEntity: only what this project calls.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.createmod.catnip.animation.LerpedFloat;

import java.util.List;

/** A tank of 8 buckets; each tank block is its own controller (tanks are not joined into larger ones here). */
public class FluidTankBlockEntity extends SmartBlockEntity {
    /**
     * Fixed 8000 mB; Create's capacity grows with the joined tank's size.
     */
    protected final FluidTank tankInventory = new FluidTank(8000, stack -> true);
    private boolean preventConnectivityUpdate;
    /** The shown fill level, 0..1, eased on the client. */
    protected LerpedFloat fluidLevel;

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    public FluidTank getTankInventory() { return tankInventory; }
    public FluidTankBlockEntity getControllerBE() { return this; }
    /**
     * Only sets a flag nothing here reads; Create's tank skips connectivity updates.
     */
    public void preventConnectivityUpdate() { preventConnectivityUpdate = true; }
    public void sendDataImmediately() { sendData(); }
    public void setFluidLevel(LerpedFloat level) { fluidLevel = level; }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("TankContent", tankInventory.writeToNBT(registries, new CompoundTag()));
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        tankInventory.readFromNBT(registries, tag.getCompound("TankContent"));
    }
}
