// Plain stand-in for Minecraft's net.minecraft.network.chat.Style: only what this project calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(Integer getColor, Boolean underlined, ClickEvent getClickEvent, HoverEvent getHoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public Style withColor(int rgb) { return new Style(rgb, underlined, getClickEvent, getHoverEvent); }
    public Style withColor(ChatFormatting formatting) { return formatting.isColor() ? withColor(formatting.getColor()) : this; }
    public Style withUnderlined(Boolean value) { return new Style(getColor, value, getClickEvent, getHoverEvent); }
    public Style withClickEvent(ClickEvent event) { return new Style(getColor, underlined, event, getHoverEvent); }
    public Style withHoverEvent(HoverEvent event) { return new Style(getColor, underlined, getClickEvent, event); }
    /**
     * Only colour formats take effect here. Minecraft's applyFormat also sets bold, italic and the
     * other styles, and RESET clears the style.
     */
    public Style applyFormat(ChatFormatting formatting) { return withColor(formatting); }
}
