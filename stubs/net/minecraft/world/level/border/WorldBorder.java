// Plain stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: only what this project calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /**
     * Center and size are fixed here, while the game's border can be moved and resized.
     */
    private final double centerX = 0.0;
    private final double centerZ = 0.0;
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(double x, double z) { return x + 1 > centerX - size / 2.0 && x < centerX + size / 2.0 && z + 1 > centerZ - size / 2.0 && z < centerZ + size / 2.0; }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
}
