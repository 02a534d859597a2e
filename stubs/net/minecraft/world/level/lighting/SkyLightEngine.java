// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.SkyLightEngine: only what this project calls.
package net.minecraft.world.level.lighting;

public final class SkyLightEngine extends LightEngine<SkyLightSectionStorage.SkyDataLayerStorageMap, SkyLightSectionStorage> {
    private SkyLightEngine(SkyLightSectionStorage storage) { super(storage); }
}
