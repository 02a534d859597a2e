// Plain stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot: only what this project calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;

/** A position of a level whose block a change replaces. */
public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;

    public BlockSnapshot(LevelAccessor level, BlockPos pos) { this.level = level; this.pos = pos; }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }
}
