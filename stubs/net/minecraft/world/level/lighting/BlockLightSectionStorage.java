// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.BlockLightSectionStorage: only what this project calls.
package net.minecraft.world.level.lighting;

public class BlockLightSectionStorage extends LayerLightSectionStorage<BlockLightSectionStorage.BlockDataLayerStorageMap> {
    /**
     * Takes the map itself; Minecraft's takes a chunk getter.
     */
    protected BlockLightSectionStorage(BlockDataLayerStorageMap map) { super(map); }

    public static final class BlockDataLayerStorageMap extends DataLayerStorageMap<BlockDataLayerStorageMap> {
        public BlockDataLayerStorageMap(it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<net.minecraft.world.level.chunk.DataLayer> map) { super(map); }
    }
}
