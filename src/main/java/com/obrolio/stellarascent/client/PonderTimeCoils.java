/*
 * Renders the time-warper coils in a Ponder scene at offset (3,1,3), animated by the scene clock
 * plus partialTicks and shaped by charge. tick stores the scene time, and only renderLast draws,
 * handing the geometry to TimeWarperRenderer.coils between a push and a pop so the translation
 * does not carry over to later rendering.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.ponder.api.element.PonderSceneElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.PonderElementBase;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

final class PonderTimeCoils extends PonderElementBase implements PonderSceneElement {
    /**
     * Stays 0 until scene code assigns it, since the constructor leaves it unset.
     */
    float charge;
    private int time;
    PonderTimeCoils() { setVisible(true); }
    @Override public void tick(PonderScene scene) { time = scene.getCurrentTime(); }
    @Override public void renderFirst(PonderLevel world, MultiBufferSource buffer, GuiGraphics graphics, float partialTicks) {}
    @Override public void renderLayer(PonderLevel world, MultiBufferSource buffer, RenderType type, GuiGraphics graphics, float partialTicks) {}
    @Override public void renderLast(PonderLevel world, MultiBufferSource buffer, GuiGraphics graphics, float partialTicks) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(3, 1, 3);
        TimeWarperRenderer.coils(pose, buffer, time + partialTicks, charge);
        pose.popPose();
    }
}
