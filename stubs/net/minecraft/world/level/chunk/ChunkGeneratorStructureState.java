// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGeneratorStructureState: only what this project calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> possibleStructureSets;

    /**
     * Only stores its inputs, while the game's also works out structure placements from them.
     */
    public ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> possibleStructureSets) { this.randomState = randomState; this.levelSeed = levelSeed; this.possibleStructureSets = List.copyOf(possibleStructureSets); }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }
    public RandomState randomState() { return randomState; }
    public long getLevelSeed() { return levelSeed; }
}
