// Plain stand-in for Minecraft's net.minecraft.client.gui.LayeredDraw: only what this project calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    /** One layer of the HUD. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
