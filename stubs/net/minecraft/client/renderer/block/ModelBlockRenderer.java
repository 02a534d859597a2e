// Plain stand-in for Minecraft's net.minecraft.client.renderer.block.ModelBlockRenderer: only what this project calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Writes a model's quads to a vertex consumer through the pose. */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float red, float green, float blue, int light, int overlay) {
        RandomSource random = RandomSource.create(42L);
        for (Direction side : Direction.values()) putQuads(pose, consumer, model, state, side, random, red, green, blue, light, overlay);
        putQuads(pose, consumer, model, state, null, random, red, green, blue, light, overlay);
    }

    private static void putQuads(PoseStack.Pose pose, VertexConsumer consumer, BakedModel model, BlockState state, Direction side, RandomSource random, float red, float green, float blue, int light, int overlay) {
        random.setSeed(42L);
        // The given colour tints every quad here; the game applies it only to quads with a tint
        // index and draws the rest untinted.
        for (BakedQuad quad : model.getQuads(state, side, random)) consumer.putBulkData(pose, quad, red, green, blue, 1.0F, light, overlay);
    }

    public static class AmbientOcclusionFace {
        final float[] brightness = new float[4];
        final int[] lightmap = new int[4];

        public AmbientOcclusionFace() {}
    }
}
