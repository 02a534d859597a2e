// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    public static class CompiledSection {}
    public static class RenderSection {}
}
