// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster.IonThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;

/** An electric thruster: weak thrust, spending FE_PER_TICK of its store each working tick. */
public class IonThrusterBlockEntity extends AbstractThrusterBlockEntity {
    public static final int CAPACITY = 100_000, FE_PER_TICK = 40;
    public static final double BASE_THRUST = 150.0;
    protected final EnergyStorage energy = new EnergyStorage(CAPACITY, CAPACITY, CAPACITY);

    public IonThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public EnergyStorage getEnergyHandler(Direction side) { return energy; }
    public int getEnergyStoredFe() { return energy.getEnergyStored(); }
    @Override public boolean isIon() { return true; }
    @Override protected double getRawThrustCap() { return BASE_THRUST; }
    @Override protected boolean isWorking() { return energy.getEnergyStored() >= FE_PER_TICK; }
    @Override public void tick() {
        super.tick();
        if (getCurrentThrust() > 0) energy.extractEnergy(Math.round(FE_PER_TICK * getPower()), false);
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.write(tag, registries, clientPacket); tag.putInt("Energy", energy.getEnergyStored()); }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.read(tag, registries, clientPacket); energy.extractEnergy(energy.getEnergyStored(), false); energy.receiveEnergy(tag.getInt("Energy"), false); }
}
