// Plain stand-in for the host mod com.simibubi.create.content.contraptions.Contraption: only what this project calls.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import java.util.HashMap;
import java.util.Map;

/** The blocks a contraption entity carries, by position relative to its anchor. */
public class Contraption {
    protected final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();
    protected Level world;

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() { return blocks; }
    /** The level the carried blocks are read in. */
    public Level getContraptionWorld() { return world; }
}
