// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen: only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Holds the chat input box, focused and filled with the initial text. */
public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial) { super(Component.translatable("chat_screen.title")); this.initial = initial; }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setValue(initial);
        addWidget(input);
        setInitialFocus(input);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
