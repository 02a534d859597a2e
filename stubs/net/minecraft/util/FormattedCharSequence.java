// Plain stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only what this project calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
