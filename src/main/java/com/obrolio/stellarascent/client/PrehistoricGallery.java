/*
 * Shows a non-pausing screen of sixteen prehistoric specimens in a four-by-four grid below a
 * title. The specimen entities are created on the first render from the client level and kept in a
 * fixed array, each given DNA built from its slot index, so later frames reuse them. Each cell
 * draws its entity, then a frozen block around it under the same pose, flushes, and draws the
 * slot's name beneath.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.genetics.Prehistoric;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;

/** Grid of frozen prehistoric specimens, each rendered inside a frozen block. */
public final class PrehistoricGallery extends Screen {
    /**
     * One entity per grid slot: index i sits at column i % 4 and row i / 4, and also picks the
     * label from Prehistoric.NAMES, which needs at least sixteen entries.
     */
    private final ProceduralAlienEntity[] animals = new ProceduralAlienEntity[16];

    public PrehistoricGallery() {
        super(Component.literal("Frozen prehistoric specimens"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF0C1E2D);
        graphics.drawCenteredString(this.font, "Frozen prehistoric specimens", this.width / 2, 5, 0xFFE0F8FF);
        float cellWidth = this.width / 4.0F;
        float cellHeight = (this.height - 20) / 4.0F;
        for (int index = 0; index < animals.length; index++) {
            if (animals[index] == null) {
                // Built during rendering because the client level is read here; the seed 4921 +
                // index gives each slot its own DNA.
                animals[index] = ModEntities.PROCEDURAL_ALIEN.get().create(this.minecraft.level);
                animals[index].applyDna(Prehistoric.dna(this.minecraft.level, 4921 + index, index));
            }
            // Example on a 320x180 screen: cells are 80x40, and index 5 is column 1, row 1, so x =
            // 1.5 * 80 = 120, y = 22 + 1.5 * 40 = 82, and the scale below is min(44, 24.8) = 24.8.
            int x = (int) ((index % 4 + 0.5F) * cellWidth), y = (int) (22 + (index / 4 + 0.5F) * cellHeight);
            float scale = Math.min(cellWidth * 0.55F, cellHeight * 0.62F);
            PoseStack pose = graphics.pose();
            pose.pushPose();
            pose.translate(x, y, 100);
            // Negative Y turns the model upright because screen Y grows downward; the later
            // translate by -0.5 centres the unit block on the cell point.
            pose.scale(scale, -scale, scale);
            pose.mulPose(Axis.XP.rotationDegrees(12.0F));
            pose.mulPose(Axis.YP.rotationDegrees(65.0F));
            pose.translate(-0.5, -0.5, -0.5);
            ProceduralAlienClient.renderFrozen(animals[index], pose, graphics.bufferSource(), 0xF000F0);
            this.minecraft.getBlockRenderer().renderSingleBlock(GeneticsContent.FROZEN.get().defaultBlockState(), pose, graphics.bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY);
            pose.popPose();
            // Draws the buffered entity and block before the label is added.
            graphics.flush();
            pose.pushPose();
            pose.translate(x, y + cellHeight * 0.35, 0);
            pose.scale(0.72F, 0.72F, 1F);
            graphics.drawCenteredString(this.font, Prehistoric.NAMES[index], 0, 0, 0xFFAAEEDD);
            pose.popPose();
        }
    }
}
