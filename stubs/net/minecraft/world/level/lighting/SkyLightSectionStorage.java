// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.SkyLightSectionStorage: only what this project calls.
package net.minecraft.world.level.lighting;

public class SkyLightSectionStorage extends LayerLightSectionStorage<SkyLightSectionStorage.SkyDataLayerStorageMap> {
    /**
     * Takes the map itself; Minecraft's takes a chunk getter.
     */
    protected SkyLightSectionStorage(SkyDataLayerStorageMap map) { super(map); }

    public static final class SkyDataLayerStorageMap extends DataLayerStorageMap<SkyDataLayerStorageMap> {
        public SkyDataLayerStorageMap(it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<net.minecraft.world.level.chunk.DataLayer> map) { super(map); }
    }
}
