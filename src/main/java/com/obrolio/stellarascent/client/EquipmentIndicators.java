/*
 * Draws a fill gauge and an optional sliding marker as flat boxes on equipment armor, all through
 * one cutout buffer bound to the equipment atlas and drawn with EquipmentArmorModel.box. A backing
 * panel comes first, then ten stacked segments, with lit ones drawn full-bright in the given
 * color, then the marker when active.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class EquipmentIndicators {
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath(
            "stellarascent", "textures/block/equipment_materials.png");

    public static void draw(PoseStack pose, MultiBufferSource buffers, double time,
                            float level, boolean active, int color, int light, int overlay) {
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        // Backing panel, then ten level segments lit in proportion to the fill.
        EquipmentArmorModel.box(pose, out, 12.2F, 2.5F, -0.06F,
                14.2F, 13.5F, 0.15F, 6, light, overlay, 0xFFFFFFFF);
        // The level is clamped to 0..1, scaled to ten and rounded, so 0.46 gives 4.6 and then 5
        // lit segments, while negative levels light none and levels above 1 light all ten.
        int lit = Math.round(Math.clamp(level, 0.0F, 1.0F) * 10.0F);
        for (int i = 0; i < 10; i++) {
            EquipmentArmorModel.box(pose, out, 12.55F, 3 + i, -0.09F,
                    13.85F, 3.65F + i, -0.065F, i < lit ? 5 : 6,
                    i < lit ? LightTexture.FULL_BRIGHT : light, overlay,
                    i < lit ? color : 0xFF667788);
        }
        if (active) {
            // The sine term runs from 0 to 7, so the marker's left edge sweeps between x 4.0 and
            // 11.0 and its right edge between 5.0 and 12.0.
            float offset = 4.0F + (float) ((Math.sin(time * 0.12) + 1.0) * 3.5);
            EquipmentArmorModel.box(pose, out, offset, 2.0F, -0.09F,
                    offset + 1.0F, 2.65F, -0.065F, 5, LightTexture.FULL_BRIGHT,
                    overlay, color);
        }
    }

    private EquipmentIndicators() {
    }
}
