// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    protected final StructurePoolElement element;
    protected BlockPos position;
    private final int groundLevelDelta;
    protected final Rotation rotation;
    private final LiquidSettings liquidSettings;

    /**
     * The template manager argument is dropped, where the game's piece keeps it to load the
     * element's template when placing.
     */
    public PoolElementStructurePiece(StructureTemplateManager templates, StructurePoolElement element, BlockPos position, int groundLevelDelta, Rotation rotation, BoundingBox box, LiquidSettings liquidSettings) {
        super(box); this.element = element; this.position = position; this.groundLevelDelta = groundLevelDelta; this.rotation = rotation; this.liquidSettings = liquidSettings;
    }

    public StructurePoolElement getElement() { return element; }
    public BlockPos getPosition() { return position; }
    public Rotation getRotation() { return rotation; }
    @Override public void move(int dx, int dy, int dz) { super.move(dx, dy, dz); position = position.offset(dx, dy, dz); }
    /** Placing pool pieces into a level is not done by the stand-in. */
    @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {}
}
