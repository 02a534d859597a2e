// Plain stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: only what this project calls.
package net.minecraft.server.level;

public class WorldGenRegion {
}
