// Plain stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: only what this project calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text these contents stand for. */
    String text();
}
