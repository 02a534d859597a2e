// Plain stand-in for Minecraft's net.minecraft.client.gui.screens.InBedChatScreen: only what this project calls.
package net.minecraft.client.gui.screens;

public class InBedChatScreen {
}
