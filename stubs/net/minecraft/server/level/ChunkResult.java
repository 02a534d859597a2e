// Plain stand-in for Minecraft's net.minecraft.server.level.ChunkResult: only what this project calls.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    T orElse(T fallback);

    static <T> ChunkResult<T> of(T value) { return fallback -> value; }
    /**
     * The message is dropped; Minecraft's error result keeps it.
     */
    static <T> ChunkResult<T> error(String message) { return fallback -> fallback; }
}
