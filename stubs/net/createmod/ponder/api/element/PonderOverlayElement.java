// Plain stand-in for the host mod net.createmod.ponder.api.element.PonderOverlayElement: only what this project calls.
package net.createmod.ponder.api.element;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.gui.GuiGraphics;

/** An element drawn over the scene. */
public interface PonderOverlayElement extends PonderElement {
    void render(PonderScene scene, PonderUI screen, GuiGraphics graphics, float partialTicks);
}
