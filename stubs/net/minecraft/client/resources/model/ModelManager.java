// Plain stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: only what this project calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The baked models by location; no model files are baked here, so a lookup finds the missing model unless one was put. */
public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final Map<net.minecraft.resources.ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);
    private final BakedModel missingModel = new BakedModel() {
        // This missing model has no quads and draws nothing, while Minecraft's missing model is a
        // textured cube.
        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return List.of(); }
        @Override public boolean useAmbientOcclusion() { return true; }
        @Override public boolean isGui3d() { return false; }
        @Override public boolean usesBlockLight() { return true; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public TextureAtlasSprite getParticleIcon() { return getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation()); }
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    };

    public BakedModel getModel(ModelResourceLocation location) { return bakedRegistry.getOrDefault(location, missingModel); }
    public Map<ModelResourceLocation, BakedModel> getModels() { return bakedRegistry; }
    public BakedModel getMissingModel() { return missingModel; }
    /**
     * Any location gets a new empty atlas, which is then kept, while Minecraft's manager knows
     * only its own fixed atlases.
     */
    public TextureAtlas getAtlas(net.minecraft.resources.ResourceLocation location) { return atlases.computeIfAbsent(location, TextureAtlas::new); }
    public BlockModelShaper getBlockModelShaper() { return blockModelShaper; }
}
