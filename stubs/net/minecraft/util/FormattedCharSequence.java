// Plain stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only what this project calls.
package net.minecraft.util;

/** A line of styled text ready to draw; EMPTY has no characters. */
public class FormattedCharSequence {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence();
}
