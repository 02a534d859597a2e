/*
 * Wraps NeoForge's screen drawing so a screen with a fitted viewport is drawn scaled and sees
 * mouse positions in its own coordinates. The active viewport is entered for the draw and the
 * enclosing one restored afterwards.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.GuiFit;
import com.obrolio.stellarascent.client.GuiViewport;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.ClientHooks;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = ClientHooks.class, remap = false)
public abstract class GuiFitRenderMixin {
    @WrapMethod(method = "drawScreenInternal")
    private static void stellarAscent$draw(Screen screen, GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick, Operation<Void> operation) {
        // The screen's viewport may be null; entering null still records and later restores the
        // enclosing viewport, so nested draws stack correctly.
        GuiViewport viewport = GuiFit.viewport(screen);
        GuiViewport enclosing = GuiFit.enter(viewport);
        // The push is paired with the pop in finally, so the scale never leaks into later drawing,
        // even if the screen throws.
        graphics.pose().pushPose();
        try {
            if (viewport != null) {
                graphics.pose().scale((float) viewport.scaleX(), (float) viewport.scaleY(), 1f);
                // Mouse positions are mapped by the viewport and truncated to int, so the screen
                // gets them in the same fitted coordinates it lays out in.
                mouseX = (int) viewport.mouseX(mouseX);
                mouseY = (int) viewport.mouseY(mouseY);
            }
            operation.call(screen, graphics, mouseX, mouseY, partialTick);
        } finally {
            graphics.pose().popPose();
            GuiFit.leave(enclosing);
        }
    }
}
