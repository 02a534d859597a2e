// Plain stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: only what this project calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

/** The chat lines received and the messages sent. */
public class ChatComponent {
    private final List<Component> allMessages = new ArrayList<>();
    private final List<String> recentChat = new ArrayList<>();

    public void clearMessages(boolean clearSentHistory) { allMessages.clear(); if (clearSentHistory) recentChat.clear(); }
}
