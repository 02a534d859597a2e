// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: only what this project calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static class NO_OVERLAY {}
}
