// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture over an image in memory; upload does nothing. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    /**
     * Unlike Minecraft, nothing is uploaded on construction.
     */
    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }
    public DynamicTexture(int width, int height, boolean useCalloc) { this(new NativeImage(width, height, useCalloc)); }

    public NativeImage getPixels() { return pixels; }
    public void upload() {}
    /** The image is already in memory. */
    @Override public void load(ResourceManager resourceManager) {}

    @Override
    public void close() { if (pixels != null) { pixels.close(); releaseId(); pixels = null; } }
}
