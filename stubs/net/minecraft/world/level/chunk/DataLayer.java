// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer: only what this project calls.
package net.minecraft.world.level.chunk;

public class DataLayer {
}
