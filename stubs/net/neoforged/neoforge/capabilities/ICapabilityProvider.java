// Plain stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityProvider: only what this project calls.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
