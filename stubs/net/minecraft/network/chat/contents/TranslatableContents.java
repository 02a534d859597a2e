// Plain stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: only what this project calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
