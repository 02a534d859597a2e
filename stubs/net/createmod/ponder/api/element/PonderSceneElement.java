// Plain stand-in for the host mod net.createmod.ponder.api.element.PonderSceneElement: only what this project calls.
package net.createmod.ponder.api.element;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** An element drawn in the scene's world, in three passes. */
public interface PonderSceneElement extends PonderElement {
    void renderFirst(PonderLevel level, MultiBufferSource buffer, GuiGraphics graphics, float partialTicks);
    void renderLayer(PonderLevel level, MultiBufferSource buffer, RenderType type, GuiGraphics graphics, float partialTicks);
    void renderLast(PonderLevel level, MultiBufferSource buffer, GuiGraphics graphics, float partialTicks);
}
