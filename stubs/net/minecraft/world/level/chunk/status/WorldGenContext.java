// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.status.WorldGenContext: only what this project calls.
package net.minecraft.world.level.chunk.status;

public class WorldGenContext {
}
