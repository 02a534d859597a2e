// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderChunk: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class RenderChunk {
}
