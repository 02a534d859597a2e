// Plain stand-in for the host mod net.createmod.ponder.foundation.element.PonderElementBase: only what this project calls.
package net.createmod.ponder.foundation.element;

import net.createmod.ponder.api.element.PonderElement;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;

/** An element that can be hidden and ticks with its scene. */
public abstract class PonderElementBase implements PonderElement {
    protected boolean visible = true;

    public void tick(PonderScene scene) {}
    /** Draws the element over the scene, fully while it is visible; drawing does nothing here. */
    public void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks) { render(scene, screen, graphics, partialTicks, visible ? 1f : 0f); }
    protected void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks, float alpha) {}
    @Override public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
