// Plain stand-in for the host mod com.simibubi.create.content.fluids.PipeAttachmentModel: only what this project calls.
package com.simibubi.create.content.fluids;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import java.util.List;

/** A pipe model that adds rims and brackets to the model it wraps; here it passes the wrapped quads on. */
public class PipeAttachmentModel implements BakedModel {
    protected final BakedModel originalModel;
    /**
     * This flag is stored but never read in this stub. In Create it hides the connector part of
     * pipe attachments.
     */
    private final boolean hideAttachmentConnector;

    public PipeAttachmentModel(BakedModel originalModel, boolean hideAttachmentConnector) {
        this.originalModel = originalModel; this.hideAttachmentConnector = hideAttachmentConnector;
    }

    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return originalModel.getQuads(state, side, random); }
    /**
     * ModelData is only forwarded here. Create's model reads each face's attachment from it to add
     * rim and bracket quads.
     */
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) { return originalModel.getQuads(state, side, random, data, layer); }
    @Override public boolean useAmbientOcclusion() { return originalModel.useAmbientOcclusion(); }
    @Override public boolean isGui3d() { return originalModel.isGui3d(); }
    @Override public boolean usesBlockLight() { return originalModel.usesBlockLight(); }
    @Override public boolean isCustomRenderer() { return originalModel.isCustomRenderer(); }
    @Override public TextureAtlasSprite getParticleIcon() { return originalModel.getParticleIcon(); }
    @Override public ItemOverrides getOverrides() { return originalModel.getOverrides(); }
}
