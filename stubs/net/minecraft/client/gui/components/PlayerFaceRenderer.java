// Plain stand-in for Minecraft's net.minecraft.client.gui.components.PlayerFaceRenderer: only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerFaceRenderer {
    /** Nothing is drawn. */
    public static void draw(GuiGraphics graphics, PlayerSkin skin, int x, int y, int size) {}
}
