// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerRO: only what this project calls.
package net.minecraft.world.level.chunk;

public class PalettedContainerRO<T> {
    public static class PackedData<T> {}
}
