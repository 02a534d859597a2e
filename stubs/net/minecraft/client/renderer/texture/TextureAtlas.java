// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: only what this project calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas {
    public static class LOCATION_BLOCKS {}
}
