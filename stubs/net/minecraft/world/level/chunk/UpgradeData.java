// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.UpgradeData: only what this project calls.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
