// Plain stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton: only what this project calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A slider over 0..1: clicks, drags and arrow keys set the value, then applyValue and updateMessage run. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) { super(x, y, width, height, message); this.value = value; }

    protected abstract void updateMessage();
    protected abstract void applyValue();

    private void setValueFromMouse(double mouseX) { setValue((mouseX - (getX() + 4)) / (width - 8)); }

    private void setValue(double next) {
        double old = value;
        value = Math.clamp(next, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    @Override public void onClick(double mouseX, double mouseY) { setValueFromMouse(mouseX); }
    @Override protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) { setValueFromMouse(mouseX); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 263 && keyCode != 262) return false;
        setValue(value + (keyCode == 263 ? -1.0F : 1.0F) / (width - 8));
        return true;
    }

    /**
     * Minecraft draws the slider track and handle here; this stub draws nothing.
     */
    @Override
    protected void renderWidget(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
