// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer: only what this project calls.
package net.minecraft.world.level.chunk;

/** The light levels of one section, four bits per block; null data means all zero. */
public class DataLayer {
    protected byte[] data;
}
