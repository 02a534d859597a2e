// Plain stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage: only what this project calls.
package net.neoforged.neoforge.energy;

/** A store of energy units (FE) that can take in and give out energy. */
public interface IEnergyStorage {
    int receiveEnergy(int toReceive, boolean simulate);

    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
