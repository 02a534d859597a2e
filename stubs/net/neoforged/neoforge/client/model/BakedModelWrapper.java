// Plain stand-in for NeoForge's net.neoforged.neoforge.client.model.BakedModelWrapper: only what this project calls.
package net.neoforged.neoforge.client.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** A model that passes every question on to the model it wraps; subclasses change some answers. */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) { this.originalModel = originalModel; }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return originalModel.getQuads(state, side, random); }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) { return originalModel.getQuads(state, side, random, data, renderType); }

    @Override
    public boolean useAmbientOcclusion() { return originalModel.useAmbientOcclusion(); }

    @Override
    public boolean isGui3d() { return originalModel.isGui3d(); }

    @Override
    public boolean usesBlockLight() { return originalModel.usesBlockLight(); }

    @Override
    public boolean isCustomRenderer() { return originalModel.isCustomRenderer(); }

    @Override
    public TextureAtlasSprite getParticleIcon() { return originalModel.getParticleIcon(); }

    @Override
    public ItemOverrides getOverrides() { return originalModel.getOverrides(); }

    @Override
    public List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) { return originalModel.getRenderTypes(state, random, data); }
}
