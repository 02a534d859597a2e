// Plain stand-in for Minecraft's net.minecraft.tags.FluidTags: only what this project calls.
package net.minecraft.tags;

public class FluidTags {
    public static class WATER {}
}
