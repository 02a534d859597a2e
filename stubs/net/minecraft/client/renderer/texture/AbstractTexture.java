// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: only what this project calls.
package net.minecraft.client.renderer.texture;

public class AbstractTexture {
}
