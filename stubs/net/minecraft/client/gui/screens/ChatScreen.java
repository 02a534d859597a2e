// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.ChatScreen: only what this project calls.
package net.minecraft.client.gui.screens;

public class ChatScreen {
}
