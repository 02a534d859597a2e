// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final PiecesContainer pieceContainer;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) { this.structure = structure; this.chunkPos = chunkPos; this.references = references; this.pieceContainer = pieceContainer; }

    public Structure getStructure() { return structure; }
    public ChunkPos getChunkPos() { return chunkPos; }
    public List<StructurePiece> getPieces() { return pieceContainer.pieces(); }
    public boolean isValid() { return !pieceContainer.isEmpty(); }
    public BoundingBox getBoundingBox() { if (cachedBoundingBox == null) cachedBoundingBox = pieceContainer.calculateBoundingBox(); return cachedBoundingBox; }

    /** Writes the start's structure id, chunk and reference count; pieces are not written, having no serialized form here. */
    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos pos) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) { tag.putString("id", "INVALID"); return tag; }
        tag.putString("id", String.valueOf(context.registryAccess().registryOrThrow(Registries.STRUCTURE).getKey(structure)));
        tag.putInt("ChunkX", pos.x);
        tag.putInt("ChunkZ", pos.z);
        tag.putInt("references", references);
        return tag;
    }

    /** Reads a start back; without serialized pieces the result is the invalid start. */
    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.getString("id");
        if ("INVALID".equals(id)) return INVALID_START;
        Structure structure = context.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.parse(id));
        // An unknown id gives null without the error the game logs for it.
        return structure == null ? null : INVALID_START;
    }
}
