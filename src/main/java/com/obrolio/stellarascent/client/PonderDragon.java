/*
 * Ponder scene element that shows a live EnderDragon created in the ponder level. `tick` copies
 * the scene's current time into the dragon's animation fields, so the pose depends only on scene
 * time. `renderLast` draws it small on an elliptical path. The other two render hooks are empty,
 * so all drawing happens in `renderLast`.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.ponder.api.element.PonderSceneElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.PonderElementBase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** Living dragon prop for Create's Ponder renderer, bound to deterministic scene time. */
final class PonderDragon extends PonderElementBase implements PonderSceneElement {
    private final EnderDragon dragon;
    private int time;

    PonderDragon(PonderLevel level) {
        this.dragon = EntityType.ENDER_DRAGON.create(level);
        setVisible(true);
    }

    @Override
    public void tick(PonderScene scene) {
        time = scene.getCurrentTime();
        dragon.tickCount = time;
        dragon.oFlapTime = dragon.flapTime;
        dragon.flapTime = time * 0.075f;
        // The position history is a 64-slot ring; `& 63` wraps the pointer, and each slot stores
        // forward progress in x and a small height bob in y.
        dragon.posPointer = dragon.posPointer + 1 & 63;
        dragon.positions[dragon.posPointer][0] = time * 0.68;
        dragon.positions[dragon.posPointer][1] = 3.1 + Math.sin(time * 0.012) * 0.15;
    }

    @Override
    public void renderFirst(PonderLevel level, MultiBufferSource buffers, GuiGraphics gui,
                            float partial) {
    }

    @Override
    public void renderLayer(PonderLevel level, MultiBufferSource buffers, RenderType layer,
                            GuiGraphics gui, float partial) {
    }

    @Override
    public void renderLast(PonderLevel level, MultiBufferSource buffers, GuiGraphics gui,
                           float partial) {
        // Adding the partial tick smooths motion between scene ticks; the path is a 0.70-radius
        // ellipse in x/z around (4.20, 3.00) with a 0.15 vertical bob, drawn at 0.16 scale.
        double a = (time + partial) * 0.012;
        PoseStack pose = gui.pose();
        pose.pushPose();
        pose.translate(4.20 + Math.cos(a) * 0.70, 3.10 + Math.sin(a) * 0.15,
                3.00 + Math.sin(a) * 0.70);
        pose.scale(0.16f, 0.16f, 0.16f);
        Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(dragon).render(dragon, 0f, partial, pose, buffers, 15728880);
        pose.popPose();
    }
}
