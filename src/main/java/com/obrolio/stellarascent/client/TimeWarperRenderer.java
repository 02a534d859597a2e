/*
 * Registers a client-only renderer for the Time Warper block entity and draws its animation each
 * frame into one cutout buffer with no culling, at full brightness. The animation follows game
 * time plus the partial tick. While charging, the charge value speeds the ring spin and grows the
 * core. Scenes in a PonderLevel are skipped, and frames counts each completed draw.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.TimeWarperBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Draws three tilted rings and a small core from one buffer. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class TimeWarperRenderer implements BlockEntityRenderer<TimeWarperBlockEntity> {
    /**
     * No culling means both sides of each band quad are drawn, so the quads do not need to face
     * the camera.
     */
    private static final RenderType COILS = RenderType.entityCutoutNoCull(
        ResourceLocation.parse("stellarascent:textures/block/time_warper_coil.png"));
    /**
     * Public counter, incremented once per rendered block entity.
     */
    public static long frames;

    public TimeWarperRenderer(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference fits the renderer provider signature.
        event.registerBlockEntityRenderer(ModBlocks.TIME_WARPER_ENTITY.get(), TimeWarperRenderer::new);
    }

    @Override
    public void render(TimeWarperBlockEntity block, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (block.getLevel() instanceof PonderLevel) return;
        // Time is in ticks; with no level it is just the partial tick.
        double t = (block.getLevel() == null ? 0L : block.getLevel().getGameTime()) + partial;
        // The charge only counts while charging; otherwise 0 is passed and the rings spin at the
        // base rate.
        coils(pose, buffers, t, block.charging() ? block.charge(partial) : 0F);
        frames++;
    }

    /** Counter-rotating rings around a core; charge speeds the spin and grows the core. */
    static void coils(PoseStack pose, MultiBufferSource buffers, double t, float charge) {
        pose.pushPose();
        // Centres the drawing on the block, slightly above its middle.
        pose.translate(0.5D, 0.59D, 0.5D);
        var out = buffers.getBuffer(COILS);
        // The charge adds charge² × 720 degrees to the spin; a charge of 0.5 adds 180 degrees and
        // a charge of 1 adds 720 degrees.
        double phase = t + charge * charge * 720F;
        for (int ring = 0; ring < 3; ring++) {
            pose.pushPose();
            // Rings 0 and 2 turn by +phase and ring 1 turns by -phase, so the rings
            // counter-rotate.
            pose.mulPose(Axis.YP.rotationDegrees((float) (phase * (ring % 2 == 0 ? 1D : -1D))));
            // Tilts the rings by 45, 102 and 159 degrees so they do not overlap.
            pose.mulPose(Axis.XP.rotationDegrees(45 + ring * 57));
            pose.mulPose(Axis.ZP.rotationDegrees((float) t * 0.7F));
            // Radii are 0.34, 0.275 and 0.21, each band with a half-thickness of 0.025.
            band(pose, out, 0.34F - ring * 0.065F, 0.025F, ring);
            pose.popPose();
        }
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees((float) t * 2F));
        pose.mulPose(Axis.XP.rotationDegrees(45F));
        // The core is a thicker band of radius 0.078 + 0.02 × charge, coloured like ring 2.
        band(pose, out, 0.078F + charge * 0.02F, 0.055F, 2);
        pose.popPose();
        pose.popPose();
    }

    /**
     * Splits the circle into 40 slices of π/20 (9 degrees) each and emits four quads per slice:
     * outer wall, inner wall, top and bottom, which is 160 quads in all.
     */
    private static void band(PoseStack pose, VertexConsumer out, float radius, float half, int ring) {
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI / 20D;
            double b = (i + 1) * Math.PI / 20D;
            float ax = (float) Math.cos(a), az = (float) Math.sin(a);
            float bx = (float) Math.cos(b), bz = (float) Math.sin(b);
            float outer = radius + half, inner = radius - half;
            float[][] q = {{ax * outer,-half,az * outer},{bx * outer,-half,bz * outer},
                {bx * outer,half,bz * outer},{ax * outer,half,az * outer}};
            quad(pose, out, q, ring);
            q = new float[][] {{ax * inner,half,az * inner},{bx * inner,half,bz * inner},
                {bx * inner,-half,bz * inner},{ax * inner,-half,az * inner}};
            quad(pose, out, q, ring);
            q = new float[][] {{ax * inner,half,az * inner},{ax * outer,half,az * outer},
                {bx * outer,half,bz * outer},{bx * inner,half,bz * inner}};
            quad(pose, out, q, ring);
            q = new float[][] {{ax * outer,-half,az * outer},{ax * inner,-half,az * inner},
                {bx * inner,-half,bz * inner},{bx * outer,-half,bz * outer}};
            quad(pose, out, q, ring);
        }
    }

    private static void quad(PoseStack pose, VertexConsumer out, float[][] q, int ring) {
        // Ring 1 is coloured 110, 245, 255 and the others 215, 180, 255. The corners get UVs
        // (0,0), (0,1), (1,1) and (1,0) in order; every vertex uses an upward normal and full
        // brightness.
        for (int k = 0; k < 4; k++) out.addVertex(pose.last(), q[k][0], q[k][1], q[k][2])
            .setColor(ring == 1 ? 110 : 215, ring == 1 ? 245 : 180, 255, 255)
            .setUv(k < 2 ? 0F : 1F, k == 0 || k == 3 ? 0F : 1F)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
            .setNormal(pose.last(), 0F, 1F, 0F);
    }
}
