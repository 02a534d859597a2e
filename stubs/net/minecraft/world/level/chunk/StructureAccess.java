// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.StructureAccess: only what this project calls.
package net.minecraft.world.level.chunk;

public interface StructureAccess {
}
