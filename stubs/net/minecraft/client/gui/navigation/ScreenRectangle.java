// Plain stand-in for Minecraft's net.minecraft.client.gui.navigation.ScreenRectangle: only what this project calls.
package net.minecraft.client.gui.navigation;

/** A box on the screen: its left and top edge and its size, in GUI pixels. */
public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() { return left + width; }
    public int bottom() { return top + height; }
}
