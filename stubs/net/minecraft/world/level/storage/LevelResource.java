// Plain stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: only what this project calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static class ROOT {}
}
