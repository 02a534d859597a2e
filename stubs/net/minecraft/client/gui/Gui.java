// Plain stand-in for Minecraft's net.minecraft.client.gui.Gui: only what this project calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() { return chat; }
    /** Nothing is drawn. */
    private void renderSleepOverlay(GuiGraphics graphics, DeltaTracker delta) {}
}
