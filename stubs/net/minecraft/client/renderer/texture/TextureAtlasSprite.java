// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: only what this project calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
