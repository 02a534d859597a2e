// Plain stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage: only what this project calls.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
}
