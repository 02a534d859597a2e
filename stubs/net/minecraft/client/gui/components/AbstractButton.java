// Plain stand-in for Minecraft's net.minecraft.client.gui.components.AbstractButton: only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) { onPress(); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Minecraft also plays the click sound before calling onPress; this stub plays none.
        if (!active || !visible || keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        onPress();
        return true;
    }

    /** Nothing is drawn. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
}
