// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A thruster that needs no fuel; its most thrust is set by the player (thrust config, in thrust units). */
public class CreativeThrusterBlockEntity extends AbstractThrusterBlockEntity {
    private int thrustConfig = 1000;

    public CreativeThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public void setThrustConfig(int thrust) { thrustConfig = Math.max(0, thrust); isThrustDirty = true; setChanged(); }
    public CreativeThrusterBlockEntity getControllerBE() { return this; }
    @Override public boolean isCreative() { return true; }
    @Override protected double getRawThrustCap() { return thrustConfig; }
    @Override protected boolean isWorking() { return true; }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.write(tag, registries, clientPacket); tag.putInt("ThrustConfig", thrustConfig); }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.read(tag, registries, clientPacket); if (tag.contains("ThrustConfig")) thrustConfig = tag.getInt("ThrustConfig"); }
    @Override public void setRedstoneInput(int power) { super.setRedstoneInput(power); }
}
