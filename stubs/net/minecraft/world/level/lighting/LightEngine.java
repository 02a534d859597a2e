// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.LightEngine: only what this project calls.
package net.minecraft.world.level.lighting;

public abstract class LightEngine<M extends DataLayerStorageMap<M>, S extends LayerLightSectionStorage<M>> {
    protected final S storage;

    protected LightEngine(S storage) { this.storage = storage; }
}
