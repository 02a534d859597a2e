// Plain stand-in for Minecraft's net.minecraft.server.level.GenerationChunkHolder: only what this project calls.
package net.minecraft.server.level;

public abstract class GenerationChunkHolder {
}
