// Plain stand-in for Mojang's com.mojang.blaze3d.platform.Window: only what this project calls.
package com.mojang.blaze3d.platform;

import java.util.Optional;

/** The window's sizes and gui scale kept as plain state; no native window exists. */
public class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0;
    private boolean fullscreen;
    private Optional<VideoMode> preferredFullscreenVideoMode = Optional.empty();

    public long getWindow() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public void setGuiScale(double guiScale) { this.guiScale = guiScale; }

    /** The largest scale up to the asked one (0 for no limit) that leaves at least 320 by 240 gui pixels. */
    public int calculateScale(int asked, boolean forceUnicode) {
        int scale = 1;
        while (scale != asked && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public boolean isFullscreen() { return fullscreen; }
    public void toggleFullScreen() {
        fullscreen = !fullscreen;
        preferredFullscreenVideoMode.filter(mode -> fullscreen).ifPresent(mode -> { width = mode.getWidth(); height = mode.getHeight(); });
    }
    public void setWindowed(int width, int height) { this.width = width; this.height = height; fullscreen = false; }
    public void setPreferredFullscreenVideoMode(Optional<VideoMode> mode) { preferredFullscreenVideoMode = mode; }
}
