// Plain stand-in for Minecraft's net.minecraft.client.renderer.block.BlockModelShaper: only what this project calls.
package net.minecraft.client.renderer.block;

import java.util.stream.Collectors;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final ModelManager modelManager;

    public BlockModelShaper(ModelManager modelManager) { this.modelManager = modelManager; }

    public BakedModel getBlockModel(BlockState state) { return modelManager.getModel(stateToModelLocation(state)); }
    public TextureAtlasSprite getParticleIcon(BlockState state) { return getBlockModel(state).getParticleIcon(); }

    /** The block's id with its property values, name=value, sorted by name and joined by commas. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        String variant = state.getProperties().stream().map(p -> p.getName() + "=" + state.getValue(p)).sorted().collect(Collectors.joining(","));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant);
    }
}
