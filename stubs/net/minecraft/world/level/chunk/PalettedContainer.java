// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: only what this project calls.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> {
    public static class Strategy {}
}
