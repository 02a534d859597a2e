// Plain stand-in for Minecraft's net.minecraft.client.gui.Font: only what this project calls.
package net.minecraft.client.gui;

public class Font {
    public static class DisplayMode {}
}
