// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.DataLayerStorageMap: only what this project calls.
package net.minecraft.world.level.lighting;

public class DataLayerStorageMap<T> {
}
