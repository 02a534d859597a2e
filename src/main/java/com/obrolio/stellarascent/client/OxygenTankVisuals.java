/*
 * Draws the oxygen tank's pressure display and provides the twelve-step level that both the placed
 * block and the art check use. Creative tanks get a pulsing infinity overlay model, registered
 * through models, while regular tanks get a column of twelve small quads lit from the bottom up
 * according to segments. When the art-check property is set, each draw reports its level to
 * OxygenTankArtValidation.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.oxygen.GasMachine;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ModelEvent;

final class OxygenTankVisuals {
    static final ModelResourceLocation INFINITY = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "block/oxygen_tank/infinity"));
    static void models(ModelEvent.RegisterAdditional e) { e.register(INFINITY); }

    /**
     * Takes the fraction of a 64000 capacity, clamps it to 0..1, multiplies by 12 and floors:
     * 16000 gives 3, 63999 gives 11, and any amount of 64000 or more gives 12.
     */
    static int segments(GasMachine be) { return (int) Math.floor(Math.clamp(be.air.getFluidAmount() / 64000.0F, 0.0F, 1.0F) * 12.0F); }
    static void draw(GasMachine be, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Reads the level's game time, so the block entity must be in a level.
        double clock = be.getLevel().getGameTime() + partial;
        if (be.creative()) {
            // A sine with a period of about 63 ticks keeps the glow between 0.70 and 1.00.
            float glow = (float) (.85 + .15 * Math.sin(clock * .1));
            Minecraft mc = Minecraft.getInstance();
            mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), buffers.getBuffer(RenderType.solid()), be.getBlockState(),
                    mc.getModelManager().getModel(INFINITY), glow, glow, glow, LightTexture.FULL_BRIGHT, overlay);
            // Creative tanks report a full gauge of 12 along with the current glow.
            if (Boolean.getBoolean("stellarascent.hugeClientOxygenTanks")) OxygenTankArtValidation.observe(be, 12, glow);
            return;
        }
        int lit = segments(be);
        var vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(ResourceLocation.fromNamespaceAndPath(
                "stellarascent", "textures/block/lab_steel.png")));
        for (int i = 0; i < 12; i++) {
            // Segments start 4.4 pixels up and step a quarter pixel; each is 0.18 high, leaving
            // gaps, and 0.75 pixels wide at depth 1.68, and every coordinate is scaled to blocks
            // by 0.0625.
            float y = 4.4F + i / 4.0F;
            int color = i < lit ? 0xFF75EEFF : 0xFF14252C;
            // Lit segments use full brightness so they glow in the dark, while unlit ones take the
            // world light.
            for (float[] point : new float[][]{{7.65F,y,1.68F}, {7.65F,y + .18F,1.68F}, {8.4F,y + .18F,1.68F}, {8.4F,y,1.68F}})
                vertices.addVertex(pose.last().pose(), point[0] * .0625F, point[1] * .0625F, point[2] * .0625F)
                        .setColor(color).setUv(.5F, .5F).setOverlay(overlay).setLight(i < lit ? LightTexture.FULL_BRIGHT : light)
                        .setNormal(pose.last(), 0, 0, -1);
        }
        // Reports the lit count with a glow of 0, which the check does not record for regular
        // tanks.
        if (Boolean.getBoolean("stellarascent.hugeClientOxygenTanks")) OxygenTankArtValidation.observe(be, lit, 0);
    }
    private OxygenTankVisuals() {}
}
