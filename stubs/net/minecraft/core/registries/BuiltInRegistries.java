// Plain stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: only what this project calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
    public static class BLOCK {}
    public static class ENTITY_TYPE {}
    public static class ITEM {}
}
