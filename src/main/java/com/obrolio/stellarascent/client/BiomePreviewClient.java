package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.discovery.BiomePreviewSample;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

import org.joml.Matrix4f;

/**
 * Draws the terrain sample of a biome record ("BiomePreview": a block palette and 13 x 13 x 24
 * cells, x fastest, then z, then y) as coloured block faces, each block in its map colour.
 */
final class BiomePreviewClient {
    static void draw(final GuiGraphics graphics, final CompoundTag data, final float centerX,
            final float centerY, final float width, final float height, final float zoom,
            final float yaw, final float pitch) {
        final CompoundTag preview = data.getCompound("BiomePreview");
        final int w = BiomePreviewSample.WIDTH, h = BiomePreviewSample.HEIGHT;
        final int[] cells = preview.getIntArray("Cells");
        final ListTag palette = preview.getList("Palette", Tag.TAG_COMPOUND);
        final Minecraft mc = Minecraft.getInstance();
        // A different version, a wrong cell count, an empty palette or no loaded level shows the
        // rescan prompt instead.
        if (preview.getInt("Version") != 1 || cells.length != BiomePreviewSample.CELLS || palette.isEmpty() || mc.level == null) {
            graphics.drawCenteredString(mc.font, "Rescan for preview", (int) centerX, (int) centerY, 0xFFFFB56B);
            return;
        }
        // Palette entry n is cell value n + 1; its colour is the block's map colour (never 0, so
        // the cell stays solid in the volume).
        final int[] colours = new int[palette.size() + 1];
        for (int i = 0; i < palette.size(); i++) {
            int col = NbtUtils.readBlockState(mc.level.holderLookup(Registries.BLOCK), palette.getCompound(i))
                    .getMapColor(mc.level, BlockPos.ZERO).col;
            colours[i + 1] = col == 0 ? 0x7F7F7F : col;
        }
        // The padded volume that VolumeLodMesh meshes: one empty cell around the sample.
        final int stride = w + 2, layers = h + 2;
        final int[] volume = new int[stride * stride * layers];
        for (int i = 0; i < cells.length; i++) {
            int value = cells[i];
            // A value of 0 is empty. Values past the palette are also left empty.
            if (value <= 0 || value >= colours.length) continue;
            // With a width of 13, cell 200 is x 5, z 2, y 1.
            int x = i % w, z = i / w % w, y = i / (w * w);
            // The volume is ordered x fastest, then y, then z, unlike the cell order. Every
            // coordinate moves by one for the padding.
            volume[((z + 1) * layers + y + 1) * stride + x + 1] = colours[value];
        }
        // Fits the 24-block height (the largest extent) into 85% of the smaller panel side.
        final float scale = (float) (Math.min(width, height) * 0.85 * zoom / Math.max(w, h));
        // Flushes what the GUI has batched so far, so it draws before this buffer.
        graphics.flush();
        final PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(centerX, centerY, 180.0f);
        // Negative Y scale flips world up to screen up, since GUI Y grows downward.
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        final Matrix4f matrix = pose.last().pose();
        final BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (VolumeLodMesh.Quad quad : VolumeLodMesh.faces(volume, w, h)) {
            // Tops full bright, bottoms at half and the sides at three quarters, as in the
            // structure preview.
            final float shade = quad.side() == 3 ? 1.0f : quad.side() == 2 ? 0.5f : 0.75f;
            final int color = quad.color();
            for (final int[] corner : VolumeLodMesh.corners(quad.side())) {
                // Half the extents are subtracted so the rotations turn about the middle of the
                // sample.
                buffer.addVertex(matrix, quad.x() + corner[0] - w * 0.5f, quad.y() + corner[1] - h * 0.5f,
                                quad.z() + corner[2] - w * 0.5f)
                        .setColor(((color >> 16) & 255) / 255.0f * shade, ((color >> 8) & 255) / 255.0f * shade,
                                (color & 255) / 255.0f * shade, 1.0f);
            }
        }
        // Depth testing keeps near faces in front. Culling is off because the mirrored Y scale
        // reverses the face winding.
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        final MeshData mesh = buffer.build();
        // build gives null when no face was added.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        // Restores the cull and depth state the GUI expects.
        RenderSystem.enableCull();
        RenderSystem.disableDepthTest();
        pose.popPose();
    }

    private BiomePreviewClient() {
    }
}
