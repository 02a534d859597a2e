// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightSectionStorage: only what this project calls.
package net.minecraft.world.level.lighting;

public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
    protected final M visibleSectionData;
    protected volatile M updatingSectionData;

    protected LayerLightSectionStorage(M visibleSectionData) { this.visibleSectionData = visibleSectionData; this.updatingSectionData = visibleSectionData; }
}
