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
    /** FE drained but not yet taken: the fraction below one FE. */
    private double energyDrainAccumulator;

    public IonThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public EnergyStorage getEnergyHandler(Direction side) { return energy; }
    public int getEnergyStoredFe() { return energy.getEnergyStored(); }
    @Override public boolean isIon() { return true; }
    @Override protected double getRawThrustCap() { return BASE_THRUST; }
    @Override protected boolean isWorking() { return energy.getEnergyStored() >= FE_PER_TICK; }
    /** One tick of thrust; a multiblock works through {@link #updateMultiblockIonThrust}. */
    @Override public void updateThrust(BlockState state) {
        if (isMultiblock()) { updateMultiblockIonThrust(state); return; }
        super.updateThrust(state);
        double requestedDrain = FE_PER_TICK * getPower();
        drain(requestedDrain);
    }
    /** One tick of a multiblock: each of its width³ cells drains as one thruster does. */
    public void updateMultiblockIonThrust(BlockState state) {
        super.updateThrust(state);
        double requestedDrain = FE_PER_TICK * getPower() * width * width * width;
        drain(requestedDrain);
    }
    /** Takes the whole FE of the drain while the thruster pushes; the fraction waits in the accumulator. */
    private void drain(double requestedDrain) {
        if (getCurrentThrust() <= 0) return;
        energyDrainAccumulator += requestedDrain;
        int whole = (int) energyDrainAccumulator;
        energyDrainAccumulator -= whole;
        energy.extractEnergy(whole, false);
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.write(tag, registries, clientPacket); tag.putInt("Energy", energy.getEnergyStored()); }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.read(tag, registries, clientPacket); energy.extractEnergy(energy.getEnergyStored(), false); energy.receiveEnergy(tag.getInt("Energy"), false); }
}
