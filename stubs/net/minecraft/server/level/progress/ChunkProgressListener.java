// Plain stand-in for Minecraft's net.minecraft.server.level.progress.ChunkProgressListener: only what this project calls.
package net.minecraft.server.level.progress;

public class ChunkProgressListener {
}
