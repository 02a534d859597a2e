// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.InBedChatScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;

public class InBedChatScreen extends ChatScreen {
    public InBedChatScreen() { super(""); }

    /** With the player awake the screen gives way to plain chat. */
    public void onPlayerWokeUp() { minecraft.setScreen(null); }

    /**
     * Closes straight away; Minecraft's sends the wake-up request instead.
     */
    @Override
    public void onClose() { minecraft.setScreen(null); }
    /** Asks the server to let the player out of bed; no server is behind the stand-in client. */
    private void sendWakeUp() {}
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { super.render(graphics, mouseX, mouseY, partialTick); }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return super.keyPressed(keyCode, scanCode, modifiers); }
    @Override public boolean charTyped(char codePoint, int modifiers) { return super.charTyped(codePoint, modifiers); }
}
