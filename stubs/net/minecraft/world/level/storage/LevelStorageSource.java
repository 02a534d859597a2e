// Plain stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: only what this project calls.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    public static class LevelStorageAccess {}
}
