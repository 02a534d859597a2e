// Plain stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: only what this project calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

}
