/*
 * Records the structure starts that reach a chunk column and answers position queries against
 * those records. `capture` turns each start into a tag holding its registry id, packed start chunk
 * and six-int boxes for the whole structure and each piece. `at` and `spawns` read such site lists
 * back from a habitat scene page and test a source block against the boxes, after resolving the id
 * in the structure registry. Unknown ids are skipped, and lookups use only the tags, never live
 * starts.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.mixin.ResidentChunksAccess;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.LongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSpawnOverride;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

/**
 * Captures the structure starts covering a chunk column as their bounds and
 * piece boxes, and resolves them again for structure lookups and spawn
 * overrides.
 */
public final class NativeStructureSites {
    public static final String KEY = "StructureSites";

    /**
     * Starts stored in the column plus the starts it references, the latter
     * looked up through the resident chunk holders.
     */
    static List<StructureStart> residentStarts(ServerLevel source,
            ChunkAccess column) {
        // Referenced chunks are resolved through the resident chunk holders. They are returned
        // only once they have reached the structure-starts status, and a missing holder yields
        // null.
        return residentStarts(column, (LongFunction<ChunkAccess>) position -> {
            ChunkHolder holder = ((ResidentChunksAccess) source.getChunkSource()
                    .chunkMap).stellar$residentChunk(position);
            return holder == null ? null : holder.getChunkIfPresentUnchecked(
                    ChunkStatus.STRUCTURE_STARTS);
        });
    }

    static List<StructureStart> residentStarts(ChunkAccess column,
            LongFunction<ChunkAccess> resident) {
        // The linked set keeps stored starts first and drops a start reached both directly and
        // through a reference.
        LinkedHashSet<StructureStart> result =
                new LinkedHashSet<>(column.getAllStarts().values());
        column.getAllReferences().forEach((structure, references) ->
                references.forEach(referencedPosition -> {
                    // A reference to the column itself uses the column directly instead of a
                    // holder lookup.
                    ChunkAccess host = referencedPosition
                            == column.getPos().toLong()
                            ? column : resident.apply(referencedPosition);
                    // A referenced chunk that is not resident is skipped, so its start is missing
                    // from the result.
                    if (host == null) return;
                    StructureStart start =
                            host.getStartForStructure(structure);
                    if (start != null) result.add(start);
                }));
        // Null and invalid starts are dropped, so callers get only valid ones.
        return result.stream().filter(Objects::nonNull)
                .filter(StructureStart::isValid).toList();
    }

    static ListTag capture(ServerLevel source, ChunkAccess column) {
        ListTag result = new ListTag();
        for (StructureStart start : residentStarts(source, column)) {
            if (!start.isValid()) continue;
            // A start whose structure has no registry id is skipped, since it could not be
            // resolved again on read.
            var id = source.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE)
                    .getKey(start.getStructure());
            if (id == null) continue;
            CompoundTag site = new CompoundTag();
            site.putString("id", id.toString());
            // The start chunk is stored as a packed long, the same form that `at` returns in its
            // sets.
            site.putLong("Start", start.getChunkPos().toLong());
            site.putIntArray("Box", box(start.getBoundingBox()));
            ListTag pieces = new ListTag();
            for (StructurePiece piece : start.getPieces()) {
                pieces.add(new IntArrayTag(box(piece.getBoundingBox())));
            }
            site.put("Pieces", pieces);
            result.add(site);
        }
        return result;
    }

    private static int[] box(BoundingBox b) {
        // Minimum corner first, then maximum: minX, minY, minZ, maxX, maxY, maxZ.
        return new int[] { b.minX(), b.minY(), b.minZ(),
                b.maxX(), b.maxY(), b.maxZ() };
    }

    /**
     * Bounds are inclusive at both ends. An array of any length other than six contains nothing.
     */
    static boolean contains(int[] b, BlockPos p) {
        return b.length == 6 && p.getX() >= b[0] && p.getY() >= b[1]
                && p.getZ() >= b[2] && p.getX() <= b[3]
                && p.getY() <= b[4] && p.getZ() <= b[5];
    }

    /**
     * An unparsable id gives null, and so does an id the registry no longer knows.
     */
    private static Structure type(ServerLevel level, CompoundTag site) {
        var id = ResourceLocation.tryParse(site.getString("id"));
        return id == null ? null : level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE).get(id);
    }

    /** Structure starts whose captured bounds contain the given plot block. */
    public static Map<Structure, LongSet> at(ServerLevel level, BlockPos plot) {
        // A block outside any habitat gives an empty map.
        var h = HugeEcology.atBlock(level, plot);
        if (h == null) return Map.of();
        // The block's centre is moved through the scene body's pose into world space, and the
        // habitat maps that to a source position.
        BlockPos source = h.source(h.scene().body().logicalPose()
                .transformPosition(Vec3.atCenterOf(plot)));
        LinkedHashMap<Structure, LongSet> result =
                new LinkedHashMap<>();
        // Only sites stored for the page holding the source position are searched.
        for (Tag raw : h.scene().structureSites(h.page(source))) {
            CompoundTag site = (CompoundTag) raw;
            Structure type = type(level, site);
            // Matches are grouped by structure, so two starts of one type that both contain the
            // block share one set of start chunks.
            if (type != null && contains(site.getIntArray("Box"), source)) {
                result.computeIfAbsent(type,
                        ignored -> new LongOpenHashSet())
                        .add(site.getLong("Start"));
            }
        }
        return result;
    }

    public static Optional<WeightedRandomList<
            MobSpawnSettings.SpawnerData>> spawns(ServerLevel level,
            HugeWorldRuntime.Habitat h, BlockPos source, MobCategory category) {
        // Sites are tested in stored order, and the first whose override for this category covers
        // the block wins.
        for (Tag raw : h.scene().structureSites(h.page(source))) {
            CompoundTag site = (CompoundTag) raw;
            Structure type = type(level, site);
            if (type == null) continue;
            StructureSpawnOverride override = type.spawnOverrides().get(category);
            if (override == null) continue;
            // 11 is the int array tag type of the piece boxes
            boolean inside = override.boundingBox()
                    == StructureSpawnOverride.BoundingBoxType.STRUCTURE
                    ? contains(site.getIntArray("Box"), source)
                    : site.getList("Pieces", 11).stream().anyMatch(t ->
                            contains(((IntArrayTag) t).getAsIntArray(), source));
            if (inside) return Optional.of(override.spawns());
        }
        // An empty result means no stored structure overrides spawns for this category here.
        return Optional.empty();
    }

    private NativeStructureSites() {}
}
