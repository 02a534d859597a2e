// Plain stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: only what this project calls.
package net.minecraft.world.level.storage;

public class ServerLevelData {
}
