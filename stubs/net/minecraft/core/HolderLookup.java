// Plain stand-in for Minecraft's net.minecraft.core.HolderLookup: only what this project calls.
package net.minecraft.core;

public class HolderLookup<T> {
    public static class Provider {}
    public static class RegistryLookup<T> {}
}
