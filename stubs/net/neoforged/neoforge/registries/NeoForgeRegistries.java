// Plain stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries: only what this project calls.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
    public static class Keys {}
}
