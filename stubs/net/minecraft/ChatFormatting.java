// Plain stand-in for Minecraft's net.minecraft.ChatFormatting: only what this project calls.
package net.minecraft;

/**
 * Only eight colours here; Minecraft's enum also has the other colours and format codes.
 */
public enum ChatFormatting {
    DARK_AQUA(0x00AAAA), GOLD(0xFFAA00), GRAY(0xAAAAAA), DARK_GRAY(0x555555), GREEN(0x55FF55), AQUA(0x55FFFF),
    LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55);

    private final Integer color;

    ChatFormatting(Integer color) { this.color = color; }

    public boolean isColor() { return color != null; }
    public Integer getColor() { return color; }
}
