// Plain stand-in for Minecraft's net.minecraft.world.level.NoiseColumn: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) { this.minY = minY; this.column = column; }

    public BlockState getBlock(int y) { int i = y - minY; return i < 0 || i >= column.length ? Blocks.AIR.defaultBlockState() : column[i]; }
    /**
     * A y outside the column is ignored here, where Minecraft's NoiseColumn throws.
     */
    public void setBlock(int y, BlockState state) { int i = y - minY; if (i >= 0 && i < column.length) column[i] = state; }
}
