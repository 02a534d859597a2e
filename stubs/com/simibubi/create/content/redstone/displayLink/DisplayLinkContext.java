// Plain stand-in for the host mod com.simibubi.create.content.redstone.displayLink.DisplayLinkContext: only what this project calls.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The two ends of a display link: the block it reads and the block it writes to. */
public class DisplayLinkContext {
    private final Level level;
    private final BlockPos source, target;

    public DisplayLinkContext(Level level, BlockPos source, BlockPos target) { this.level = level; this.source = source; this.target = target; }

    public Level level() { return level; }
    public BlockEntity getSourceBlockEntity() { return level.getBlockEntity(source); }
}
