// Plain stand-in for Minecraft's net.minecraft.client.gui.Font: only what this project calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/** Measures text with every glyph six pixels wide; nothing is drawn. */
public class Font {
    /**
     * Each character counts six wide in this stub, unlike the game, whose widths come from each
     * glyph and style.
     */
    private static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text == null ? 0 : text.length() * GLYPH_WIDTH; }
    public int width(Component text) { return width(text.getString()); }
    /**
     * Only lines made by split are measured here, and any other sequence counts as zero wide,
     * unlike the game.
     */
    public int width(FormattedCharSequence text) { return text instanceof Line line ? width(line.text) : 0; }

    public String plainSubstrByWidth(String text, int maxWidth) { return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / GLYPH_WIDTH))); }

    /** Breaks the text into lines no wider than maxWidth, at spaces where one is available. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / GLYPH_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(new Line(rest.substring(0, cut)));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(new Line(rest));
        }
        return lines;
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) { return (int) x + width(text); }
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int background, int light) { return (int) x + width(text); }

    /** One line of split text. */
    static final class Line extends FormattedCharSequence {
        final String text;

        Line(String text) { this.text = text; }
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
