// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: only what this project calls.
package net.minecraft.client.renderer.texture;

public class SpriteContents {
}
