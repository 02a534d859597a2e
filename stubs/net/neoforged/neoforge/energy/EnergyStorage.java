// Plain stand-in for NeoForge's net.neoforged.neoforge.energy.EnergyStorage: only what this project calls.
package net.neoforged.neoforge.energy;

public class EnergyStorage {
}
