// Plain stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only what this project calls.
package net.minecraft.network.chat;

public class ClickEvent {
    public static class Action {}
}
