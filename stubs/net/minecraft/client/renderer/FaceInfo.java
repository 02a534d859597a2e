// Plain stand-in for Minecraft's net.minecraft.client.renderer.FaceInfo: only what this project calls.
package net.minecraft.client.renderer;

public class FaceInfo {
    public static class VertexInfo {}
}
