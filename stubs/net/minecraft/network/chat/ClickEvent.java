// Plain stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only what this project calls.
package net.minecraft.network.chat;

public record ClickEvent(Action getAction, String getValue) {
    public enum Action { RUN_COMMAND, COPY_TO_CLIPBOARD }
}
