// Plain stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents: only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.stream.IntStream;
import net.minecraft.resources.ResourceLocation;

/** A sprite's name and images, level 0 first. */
public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    public NativeImage[] byMipLevel;

    public SpriteContents(ResourceLocation name, NativeImage image) { this.name = name; this.width = image.getWidth(); this.height = image.getHeight(); this.byMipLevel = new NativeImage[]{image}; }

    public ResourceLocation name() { return name; }
    public int width() { return width; }
    public int height() { return height; }
    /** With no animation metadata the sprite has its one frame. */
    public IntStream getUniqueFrames() { return IntStream.of(0); }

    @Override
    public void close() { for (NativeImage image : byMipLevel) image.close(); }
    private int mipLevels;
    /** The number of smaller images kept for distance; the stand-in keeps no pixels. */
    void increaseMipLevel(int levels) { mipLevels = levels; }
}
