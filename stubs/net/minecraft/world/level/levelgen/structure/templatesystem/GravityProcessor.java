// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.GravityProcessor: only what this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;

/** Sets each block's height relative to the ground under it, as read from the level's height map. */
public class GravityProcessor extends StructureProcessor {
    private final Heightmap.Types heightmap;
    private final int offset;

    public GravityProcessor(Heightmap.Types heightmap, int offset) { this.heightmap = heightmap; this.offset = offset; }

    @Override public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot, StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings) {
        BlockPos p = current.pos();
        // On a ServerLevel, Minecraft reads the live height maps instead of the _WG ones.
        int ground = level.getHeight(heightmap, p.getX(), p.getZ()) + this.offset + original.pos().getY();
        return new StructureTemplate.StructureBlockInfo(new BlockPos(p.getX(), ground, p.getZ()), current.state(), current.nbt());
    }
}
