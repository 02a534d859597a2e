// Plain stand-in for Minecraft's net.minecraft.server.level.FullChunkStatus: only what this project calls.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING
}
