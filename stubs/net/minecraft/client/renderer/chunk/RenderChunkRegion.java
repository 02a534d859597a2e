// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderChunkRegion: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class RenderChunkRegion {
}
