// Plain stand-in for Minecraft's net.minecraft.world.level.StructureManager: only what this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structure starts of a level, read from the chunks that hold them. */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) { this.level = level; }

    public List<StructureStart> startsForStructure(ChunkPos pos, Predicate<Structure> predicate) {
        List<StructureStart> out = new ArrayList<>();
        // Only this chunk's starts; Minecraft follows its references.
        level.getChunk(pos.x, pos.z).getAllStarts().forEach((structure, start) -> { if (predicate.test(structure)) out.add(start); });
        return out;
    }
}
