// Plain stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: only what this project calls.
package net.minecraft.client.renderer;

public class MultiBufferSource {
    public static class BufferSource {}
}
