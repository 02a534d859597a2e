// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.InBedChatScreen: only what this project calls.
package net.minecraft.client.gui.screens;

public class InBedChatScreen extends ChatScreen {
    public InBedChatScreen() { super(""); }

    /** With the player awake the screen gives way to plain chat. */
    public void onPlayerWokeUp() { minecraft.setScreen(null); }

    @Override
    public void onClose() { minecraft.setScreen(null); }
}
