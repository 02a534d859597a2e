// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.BlockLightEngine: only what this project calls.
package net.minecraft.world.level.lighting;

public final class BlockLightEngine extends LightEngine<BlockLightSectionStorage.BlockDataLayerStorageMap, BlockLightSectionStorage> {
    private BlockLightEngine(BlockLightSectionStorage storage) { super(storage); }
}
