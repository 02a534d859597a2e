// Plain stand-in for Mojang's com.mojang.blaze3d.platform.TextureUtil: only what this project calls.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    /** No GPU exists: nothing is allocated. */
    public static void prepareImage(int id, int mipLevel, int width, int height) {}
}
