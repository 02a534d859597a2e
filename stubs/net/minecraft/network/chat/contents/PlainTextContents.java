// Plain stand-in for Minecraft's net.minecraft.network.chat.contents.PlainTextContents: only what this project calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    record LiteralContents(String text) implements PlainTextContents {}
}
