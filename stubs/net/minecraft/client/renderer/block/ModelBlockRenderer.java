// Plain stand-in for Minecraft's net.minecraft.client.renderer.block.ModelBlockRenderer: only what this project calls.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
    public static class AmbientOcclusionFace {}
}
