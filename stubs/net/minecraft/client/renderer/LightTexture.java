// Plain stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: only what this project calls.
package net.minecraft.client.renderer;

public class LightTexture {
    public static class FULL_BRIGHT {}
}
