// Plain stand-in for Minecraft's net.minecraft.world.level.SpawnData: only what this project calls.
package net.minecraft.world.level;

public class SpawnData {
    public static class CustomSpawnRules {}
}
