// Plain stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what this project calls.
package net.minecraft.core.component;

public class DataComponents {
    public static class BLOCK_ENTITY_DATA {}
    public static class CUSTOM_DATA {}
    public static class FOOD {}
}
