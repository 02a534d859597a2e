// Plain stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: only what this project calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

/** Pixels kept in an int array in ABGR order; uploads and downloads do nothing, files go through ImageIO. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) { this.width = width; this.height = height; this.pixels = new int[width * height]; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixelRGBA(int x, int y) { return pixels[x + y * width]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[x + y * width] = abgr; }
    public int[] getPixelsRGBA() { return pixels.clone(); }
    public void fillRect(int x, int y, int w, int h, int abgr) { for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr); }
    public void copyFrom(NativeImage other) { System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length)); }
    public void flipY() { for (int y = 0; y < height / 2; y++) for (int x = 0; x < width; x++) { int a = x + y * width, b = x + (height - 1 - y) * width, t = pixels[a]; pixels[a] = pixels[b]; pixels[b] = t; } }
    /**
     * Leaves the pixels as they are in this stub, unlike Minecraft's, which reads them from the
     * bound texture.
     */
    public void downloadTexture(int level, boolean opaque) {}
    public void upload(int level, int x, int y, boolean mipmap) {}
    public void upload(int level, int x, int y, int skipX, int skipY, int width, int height, boolean mipmap, boolean close) { if (close) close(); }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage source = ImageIO.read(input);
        if (source == null) throw new IOException("Not an image");
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) for (int x = 0; x < image.width; x++) image.setPixelRGBA(x, y, swap(source.getRGB(x, y)));
        return image;
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) out.setRGB(x, y, swap(getPixelRGBA(x, y)));
        ImageIO.write(out, "png", path.toFile());
    }

    /** ARGB and ABGR differ by the red and blue bytes. */
    private static int swap(int colour) { return colour & 0xFF00FF00 | (colour & 0xFF) << 16 | colour >> 16 & 0xFF; }

    /**
     * Frees nothing here, so pixels stay readable after close, unlike Minecraft's, which frees the
     * native memory.
     */
    @Override
    public void close() {}
}
