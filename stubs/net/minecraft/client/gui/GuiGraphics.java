// Plain stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only what this project calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Keeps the pose and the scissor stack; nothing is drawn. Draw calls return what the real ones would compute. */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) { this.minecraft = minecraft; this.bufferSource = bufferSource; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public void flush() { bufferSource.endBatch(); }

    /** Pushes the intersection of the new box with the current one, as x0, y0, x1, y1. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle area = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        int[] box = {area.left(), area.top(), area.right(), area.bottom()}, top = scissors.peek();
        if (top != null) box = new int[]{Math.max(box[0], top[0]), Math.max(box[1], top[1]), Math.min(box[2], top[2]), Math.min(box[3], top[3])};
        scissors.push(box);
    }
    /**
     * An empty stack throws NoSuchElementException here, unlike the game, which throws
     * IllegalStateException on scissor underflow.
     */
    public void disableScissor() { scissors.pop(); }
    public boolean containsPointInScissor(int x, int y) { int[] b = scissors.peek(); return b == null || x >= b[0] && x < b[2] && y >= b[1] && y < b[3]; }

    public void fill(int x0, int y0, int x1, int y1, int color) {}
    public void hLine(int x0, int x1, int y, int color) {}
    public void vLine(int x, int y0, int y1, int color) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite) {}
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderFakeItem(ItemStack stack, int x, int y) {}

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return text == null ? 0 : x + font.width(text) + (shadow ? 1 : 0); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) {}
    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}
    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {}
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {}
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
}
