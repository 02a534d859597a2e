// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.DataLayerStorageMap: only what this project calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.chunk.DataLayer;

/** Light layers by packed section position. */
public abstract class DataLayerStorageMap<M extends DataLayerStorageMap<M>> {
    protected final Long2ObjectOpenHashMap<DataLayer> map;

    protected DataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) { this.map = map; }

    public DataLayer getLayer(long sectionPos) { return map.get(sectionPos); }
}
