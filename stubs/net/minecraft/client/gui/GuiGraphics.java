// Plain stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only what this project calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
