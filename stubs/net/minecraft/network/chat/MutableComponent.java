// Plain stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only what this project calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }
    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    public MutableComponent withStyle(Style newStyle) { return setStyle(newStyle); }
    public MutableComponent withStyle(ChatFormatting formatting) { return setStyle(style.applyFormat(formatting)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public String toString() { return getString(); }
    @Override public boolean equals(Object o) { return this == o || o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings); }
    /**
     * Unlike Minecraft's, this hash leaves out the style, so components that differ only in style
     * share a hash, though equals still tells them apart.
     */
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }
}
