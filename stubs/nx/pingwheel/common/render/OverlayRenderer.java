// Plain stand-in for the host mod nx.pingwheel.common.render.OverlayRenderer: only what this project calls.
package nx.pingwheel.common.render;

import net.minecraft.client.gui.GuiGraphics;

/** Draws the ping overlay; drawing does nothing here. */
public class OverlayRenderer {
    public static void draw(GuiGraphics graphics, float partialTick) {}
}
