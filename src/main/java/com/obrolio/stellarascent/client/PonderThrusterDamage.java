/*
 * Draws a damaged-thruster effect in a Ponder scene: a crack overlay scaled by damage, plus five
 * smoke puffs that rise, spread and fade above it. tick copies the scene clock into time, and
 * renderLast adds partialTicks to it to animate the puffs; the other two render passes draw
 * nothing. Nothing is drawn while damage is zero or below.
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

import org.joml.Quaternionf;

final class PonderThrusterDamage extends PonderElementBase implements PonderSceneElement {
    float damage = 1f;
    private int time;

    PonderThrusterDamage() {
        setVisible(true);
    }

    @Override public void tick(PonderScene scene) {
        time = scene.getCurrentTime();
    }

    @Override public void renderFirst(PonderLevel world, MultiBufferSource buffer, GuiGraphics graphics, float partialTicks) {}
    @Override public void renderLayer(PonderLevel world, MultiBufferSource buffer, RenderType type, GuiGraphics graphics, float partialTicks) {}

    @Override public void renderLast(PonderLevel world, MultiBufferSource buffer, GuiGraphics graphics, float partialTicks) {
        if (damage <= 0) return;
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(3, 1, 3);
        ThrusterDamageRenderer.cracks(pose, buffer.getBuffer(ThrusterDamageRenderer.CRACKS), damage);
        pose.popPose();
        for (int i = 0; i < 5; i++) {
            // Each puff runs on a 37-tick loop, offset from the others by 7 ticks, so phase goes
            // from 0 to just under 1; for example, at time 30 with partialTicks 0, puff 1 gives
            // (30+7)%37 = 0 and restarts at its base.
            float phase = ((time + partialTicks + i * 7) % 37) / 37f;
            pose.pushPose();
            // The angle i*2.4 gives each puff its own direction; as phase grows it drifts up to
            // 0.25 outward and rises 0.7.
            pose.translate(3.5 + Math.sin(i * 2.4) * phase * 0.25, 2.05 + phase * 0.7, 3.5 + Math.cos(i * 2.4) * phase * 0.25);
            pose.mulPose(new Quaternionf().rotateY(-0.78f));
            // The puff grows from 0.12 to 0.30 in size while its alpha falls from 0.7*damage to 0.
            ThrusterDamageRenderer.quad(pose, buffer.getBuffer(ThrusterDamageRenderer.SMOKE), 0.12f + phase * 0.18f,
                    (1f - phase) * damage * 0.7f);
            pose.popPose();
        }
    }
}
