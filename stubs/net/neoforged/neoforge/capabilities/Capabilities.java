// Plain stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: only what this project calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class EnergyStorage {
        public static class BLOCK {}
    }
    public static class FluidHandler {
        public static class BLOCK {}
    }
    public static class ItemHandler {}
}
