// Plain stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: only what this project calls.
package net.minecraft.network.chat;

public class HoverEvent {
    public static class Action {
        public static class SHOW_TEXT {}
    }
}
