/*
 * Draws a circular hue and saturation picker: the constructor renders the disc once into a dynamic
 * texture, and clicks, drags and arrow keys all update hue and saturation and report both through
 * the changed callback. Angle around the centre maps to hue in [0,1) and distance from the centre
 * to saturation, so picking, key steps and the drawn marker all share one polar mapping. close
 * must be called to release the texture.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class BeaconColourWheel extends AbstractWidget {
    /**
     * Every wheel registers its image under this one location, so building a new wheel replaces
     * the previous texture, and close releases whatever is registered there.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("stellarascent", "gui/beacon_colour_wheel");
    private final BiConsumer<Double, Double> changed;
    private double hue;
    private double saturation;

    BeaconColourWheel(int x, int y, int size, BeaconColours.Hsv colour, BiConsumer<Double, Double> changed) {
        super(x, y, size, size, Component.literal("Beam colour wheel"));
        this.changed = changed;
        selection(colour);
        NativeImage image = new NativeImage(size, size, false);
        double radius = size / 2.0;
        for (int py = 0; py < size; py++) for (int px = 0; px < size; px++) {
            // Each pixel centre is normalised to [-1,1] around the middle; the angle gives hue and
            // the distance gives saturation, capped at 1 for the corners.
            double dx = (px + .5 - radius) / radius, dy = (py + .5 - radius) / radius;
            double d = Math.hypot(dx, dy);
            int rgb = BeaconColours.rgb(Math.atan2(dy, dx) / (Math.PI * 2), Math.min(1, d), 1);
            // Alpha fades over the last pixel of the rim: with radius 32, a pixel at d = 0.99 gets
            // (0.01 * 32) * 255 ≈ 82, and anything outside the disc gets 0.
            int alpha = (int) Math.round(Math.clamp((1 - d) * radius, 0, 1) * 255);
            // Swaps the lowest and highest colour bytes and keeps the middle one, since
            // NativeImage stores pixels in ABGR order.
            image.setPixelRGBA(px, py, (alpha << 24) | ((rgb & 255) << 16) | (rgb & 65280) | ((rgb >> 16) & 255));
        }
        var texture = new DynamicTexture(image);
        // Linear filtering smooths the disc edge when it is drawn; mipmapping stays off.
        texture.setFilter(true, false);
        Minecraft.getInstance().getTextureManager().register(TEXTURE, texture);
    }

    void selection(BeaconColours.Hsv colour) {
        hue = colour.hue();
        saturation = colour.saturation();
    }

    void close() {
        Minecraft.getInstance().getTextureManager().release(TEXTURE);
    }

    private void pick(double mx, double my) {
        double dx = (mx - getX() - width / 2.0) / (width / 2.0);
        double dy = (my - getY() - height / 2.0) / (height / 2.0);
        // Adding one and taking the remainder maps atan2's [-0.5,0.5] turn into [0,1): a point
        // straight above the centre gives -0.25 + 1 = 0.75.
        hue = (Math.atan2(dy, dx) / (Math.PI * 2) + 1) % 1;
        // Drags outside the disc keep their angle, but saturation stops at 1.
        saturation = Math.min(1, Math.hypot(dx, dy));
        changed.accept(hue, saturation);
    }

    @Override
    protected boolean clicked(double mx, double my) {
        // Accepts hits only inside the inscribed circle, using half the width as the radius, which
        // matches the square size the constructor sets.
        return super.clicked(mx, my)
                && Math.hypot(mx - getX() - width / 2.0, my - getY() - height / 2.0) <= width / 2.0;
    }

    @Override
    public void onClick(double mx, double my) {
        pick(mx, my);
    }

    @Override
    protected void onDrag(double mx, double my, double dragX, double dragY) {
        pick(mx, my);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!active || !visible) return false;
        // GLFW codes: 263/262 are left/right and step hue, 265/264 are up/down and step
        // saturation; modifier bit 1 is Shift, which raises the step from 0.01 to 0.05.
        double amount = (modifiers & 1) != 0 ? .05 : .01;
        // Hue wraps instead of clamping: 0.005 stepped left becomes (0.005 - 0.01 + 1) % 1 =
        // 0.995.
        if (key == 263 || key == 262) hue = (hue + (key == 263 ? -amount : amount) + 1) % 1;
        else if (key == 265 || key == 264) saturation = Math.clamp(saturation + (key == 265 ? amount : -amount), 0, 1);
        else return false;
        changed.accept(hue, saturation);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float partial) {
        g.blit(TEXTURE, getX(), getY(), 0, 0, width, height, width, height);
        double angle = hue * Math.PI * 2;
        // The marker radius is inset by 2 pixels so that at full saturation it stays over the
        // disc.
        int x = (int) Math.round(getX() + width / 2.0 + Math.cos(angle) * saturation * (width / 2.0 - 2));
        int y = (int) Math.round(getY() + height / 2.0 + Math.sin(angle) * saturation * (height / 2.0 - 2));
        // Nested 7, 5 and 3 pixel squares give a black border, a white ring and a centre in the
        // selected colour at full value.
        g.fill(x - 3, y - 3, x + 4, y + 4, 0xff000000);
        g.fill(x - 2, y - 2, x + 3, y + 3, 0xffffffff);
        g.fill(x - 1, y - 1, x + 2, y + 2, 0xff000000 | BeaconColours.rgb(hue, saturation, 1));
        if (isFocused()) g.renderOutline(getX() - 2, getY() - 2, width + 4, height + 4, 0xff93f4e8);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
