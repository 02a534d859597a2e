// Plain stand-in for Mojang's com.mojang.blaze3d.platform.VideoMode: only what this project calls.
package com.mojang.blaze3d.platform;

public class VideoMode {
    private final int width, height, redBits, greenBits, blueBits, refreshRate;

    public VideoMode(int width, int height, int redBits, int greenBits, int blueBits, int refreshRate) {
        this.width = width; this.height = height; this.redBits = redBits; this.greenBits = greenBits; this.blueBits = blueBits; this.refreshRate = refreshRate;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
