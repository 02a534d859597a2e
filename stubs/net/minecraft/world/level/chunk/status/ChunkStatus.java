// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatus: only what this project calls.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

public class ChunkStatus {
    private static final List<ChunkStatus> ORDER = new ArrayList<>();
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;
    private final int index;

    /**
     * The index is creation order, whereas Minecraft's ChunkStatus counts from a parent status and
     * also holds heightmaps and a chunk type.
     */
    private ChunkStatus(String name) { this.name = name; this.index = ORDER.size(); ORDER.add(this); }

    public int getIndex() { return index; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
