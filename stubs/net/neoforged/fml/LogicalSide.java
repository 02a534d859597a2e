// Plain stand-in for NeoForge's net.neoforged.fml.LogicalSide: only what this project calls.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isServer() { return this == SERVER; }
}
