// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.nbt.CompoundTag;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess implements BlockGetter, StructureAccess {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structuresRefences = new HashMap<>();
    private boolean unsaved;
    private long inhabitedTime;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor, Registry<Biome> biomes) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biomes);
    }

    public ChunkPos getPos() { return chunkPos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }
    @Override public int getMinBuildHeight() { return levelHeightAccessor.getMinBuildHeight(); }

    /**
     * The game leaves this and setBlockState abstract in this class for each chunk type to supply;
     * here both read and write the sections directly, and positions outside them give air.
     */
    @Override public BlockState getBlockState(BlockPos pos) {
        int i = getSectionIndex(pos.getY());
        return i < 0 || i >= sections.length ? Blocks.AIR.defaultBlockState() : sections[i].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }
    /** Sets the state and answers the one it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return null;
        BlockState old = sections[i].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        // Only height maps that already exist are updated, and unlike the game's chunks no
        // neighbour, lighting or block entity handling follows the change.
        for (Heightmap map : heightmaps.values()) map.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        unsaved = true;
        return old;
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    /**
     * Only positions that hold a block entity; the game's also includes positions that have only
     * pending block entity data.
     */
    public java.util.Set<BlockPos> getBlockEntitiesPos() { return java.util.Set.copyOf(blockEntities.keySet()); }
    /** Puts the block entity at its position and answers the one it replaced, if any. */
    public BlockEntity putBlockEntity(BlockEntity blockEntity) { unsaved = true; return blockEntities.put(blockEntity.getBlockPos(), blockEntity); }
    public void removeBlockEntity(BlockPos pos) { unsaved = true; blockEntities.remove(pos); }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int i = Math.max(0, Math.min(sections.length - 1, getSectionIndex(quartY << 2)));
        return sections[i].getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }

    /** Sets every section's biomes from the source, sampled at each quart of the chunk. */
    public void fillBiomesFromNoise(net.minecraft.world.level.biome.BiomeSource source, net.minecraft.world.level.biome.Climate.Sampler sampler) {
        int quartX = chunkPos.getMinBlockX() >> 2, quartZ = chunkPos.getMinBlockZ() >> 2;
        for (int i = 0; i < sections.length; i++) {
            int quartY = getSectionYFromSectionIndex(i) << 2;
            PalettedContainer<Holder<Biome>> biomes = sections[i].getBiomes().recreate();
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++)
                biomes.set(x, y, z, source.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler));
            sections[i].replaceBiomes(biomes);
        }
    }

    /** The height map of this type, first filled from the chunk's blocks when it is made. */
    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        // Fills the new map by scanning every block of the chunk, whereas the game's unprimed map
        // starts empty and is left for the caller to prime.
        return heightmaps.computeIfAbsent(type, t -> {
            Heightmap map = new Heightmap(this, t);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = getMinBuildHeight(); y < getMaxBuildHeight(); y++)
                map.update(x, y, z, getBlockState(new BlockPos(chunkPos.getMinBlockX() + x, y, chunkPos.getMinBlockZ() + z)));
            return map;
        });
    }
    /** The top block counted by the height map, in chunk-local x and z. */
    public int getHeight(Heightmap.Types type, int x, int z) { return getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15) - 1; }
    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() { return heightmaps.entrySet(); }

    public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }
    public Map<Structure, StructureStart> getAllStarts() { return structureStarts; }
    public Map<Structure, LongSet> getAllReferences() { return structuresRefences; }
    public void setAllReferences(Map<Structure, LongSet> references) { structuresRefences.clear(); structuresRefences.putAll(references); unsaved = true; }

    public long getInhabitedTime() { return inhabitedTime; }
    public void incrementInhabitedTime(long amount) { inhabitedTime += amount; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }
    /** Block entity data kept until its block entity is made, by position. */
    public void setBlockEntityNbt(CompoundTag tag) { pendingBlockEntities.put(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag); }
    public CompoundTag getBlockEntityNbt(BlockPos pos) { return pendingBlockEntities.get(pos); }
}
