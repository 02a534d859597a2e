/*
 * Renders a packed face list from an NBT int array as a small shaded 3D model inside a GUI panel.
 * The draw method makes two passes over the same six-int records. The first pass finds a bounding
 * box. The second emits one quad per valid face, centred on that box and scaled so the largest
 * extent fills 85% of the smaller panel side times zoom. The pose stack is pushed and popped
 * around the drawing, so the caller's transform is left as it was.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.huge.VolumeLodMesh;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.nbt.CompoundTag;

import org.joml.Matrix4f;

/** Draws a structure preview stored as packed face entries (x, y, z, face, color, size). */
final class StructurePreviewClient {
    static void draw(final GuiGraphics graphics, final CompoundTag data, final float centerX,
            final float centerY, final float width, final float height, final float zoom,
            final float yaw, final float pitch) {
        final int[] encoded = data.getIntArray("StructurePreview");
        // Fewer than six ints means not even one full record exists, so a rescan hint is drawn
        // instead of a model.
        if (encoded.length < 6) {
            graphics.drawCenteredString(Minecraft.getInstance().font, "Rescan for preview",
                (int) centerX, (int) centerY, 0xFFFFB56B);
            return;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        // The bound offset + 5 < length drops any trailing partial record. The max side adds the
        // record's size, so a face at x=4 with size 2 stretches the box to 6.
        for (int offset = 0; offset + 5 < encoded.length; offset += 6) {
            minX = Math.min(minX, encoded[offset]);
            minY = Math.min(minY, encoded[offset + 1]);
            minZ = Math.min(minZ, encoded[offset + 2]);
            // One operand is cast to double before adding, so a coordinate near the int limit plus
            // size cannot overflow.
            maxX = Math.max(maxX, (double) encoded[offset] + encoded[offset + 5]);
            maxY = Math.max(maxY, (double) encoded[offset + 1] + encoded[offset + 5]);
            maxZ = Math.max(maxZ, (double) encoded[offset + 2] + encoded[offset + 5]);
        }
        // Example: a 200x120 panel at zoom 1 with a 10-unit largest span gives 120*0.85/10 = 10.2
        // pixels per unit. The max with 1.0 keeps a zero or tiny span from dividing by zero or
        // inflating the scale.
        final float scale = (float) (Math.min(width, height) * 0.85
            * zoom / Math.max(1.0, Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ))));
        // Pending GUI batches are submitted before this method draws directly with the tesselator.
        graphics.flush();
        final PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centerX, centerY, 180.0f);
        // A negative y scale flips the model so its up is up on screen, since GUI y grows
        // downward.
        pose.scale(scale, -scale, scale);
        // The last rotation multiplied acts on vertices first, so yaw about Y is applied before
        // pitch about X.
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        final Matrix4f matrix = pose.last().pose();
        final BufferBuilder buffer = Tesselator.getInstance().begin(
            VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int offset = 0; offset + 5 < encoded.length; offset += 6) {
            final int face = encoded[offset + 3];
            final int size = encoded[offset + 5];
            final int color = encoded[offset + 4];
            // Records with a face outside 0..5 or a size outside 1..8 are skipped here, though the
            // bounding box above still counted them.
            if (face < 0 || face > 5 || size < 1 || size > 8) {
                continue;
            }
            // Face 3 is drawn at full brightness, face 2 at half, and every other face at three
            // quarters, giving fixed directional shading.
            final float shade = face == 3 ? 1.0f : (face == 2 ? 0.5f : 0.75f);
            // Each VolumeLodMesh corner offset is multiplied by size and shifted by the box
            // centre. Colour is read as 0xRRGGBB, and alpha is forced to 1.
            for (final int[] corner : VolumeLodMesh.corners(face)) {
                buffer.addVertex(matrix,
                        (float) (encoded[offset] - (minX + maxX) * 0.5 + corner[0] * size),
                        (float) (encoded[offset + 1] - (minY + maxY) * 0.5 + corner[1] * size),
                        (float) (encoded[offset + 2] - (minZ + maxZ) * 0.5 + corner[2] * size))
                      .setColor(((color >> 16) & 255) / 255.0f * shade,
                        ((color >> 8) & 255) / 255.0f * shade,
                        (color & 255) / 255.0f * shade, 1.0f);
            }
        }
        RenderSystem.enableDepthTest();
        // Culling is off because the negative y scale reverses winding; with it on, faces would be
        // dropped.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // build can return null when no vertex was added, for example when every record was
        // skipped.
        final MeshData mesh = buffer.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        // The render state changed above is restored before the pose is popped.
        RenderSystem.enableCull();
        RenderSystem.disableDepthTest();
        pose.popPose();
    }

    private StructurePreviewClient() {
    }
}
