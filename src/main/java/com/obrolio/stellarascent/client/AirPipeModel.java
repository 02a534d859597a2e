package com.obrolio.stellarascent.client;

import com.simibubi.create.content.fluids.PipeAttachmentModel;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Create's pipe attachment model with its untinted Create pipe-texture quads given tint index 0, so the block colour
 * applies to them; quads that are already tinted are left as they are.
 */
final class AirPipeModel extends PipeAttachmentModel {
    AirPipeModel(BakedModel original) {
        // Passes true to Create's model constructor; what the flag does is defined there.
        super(original, true);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                    RenderType layer) {
        return super.getQuads(state, side, random, data, layer).stream().map(q -> {
            var texture = q.getSprite().contents().name();
            // Only untinted quads with Create pipe textures are retinted. Quads that already carry
            // a tint, and every other texture, pass through unchanged.
            if (!q.isTinted() && texture.getNamespace().equals("create") && texture.getPath().startsWith("block/pipes"))
                return new BakedQuad(q.getVertices(), 0, q.getDirection(), q.getSprite(), q.isShade(),
                        q.hasAmbientOcclusion());
            return q;
        }).toList();
    }
}
