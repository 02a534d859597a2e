/*
 * Caches, per chunk column, which sections hold any non-air block and a coarse ground section
 * height, and self-tests that cache and the native ready-section index. sample keeps an Entry on
 * the chunk through NativeColumnGeometryAccess and returns its Geometry while the entry's
 * generation, dirty flag and section array copy still match; otherwise it rescans the column and
 * stores a fresh Entry that watches each section's palette. reset bumps a static generation so
 * every stored Entry goes stale. validate drives sample through a scratch ProtoChunk to show the
 * cache follows block edits, network reads, raw array swaps and resets.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;

final class NativeColumnGeometry {
    /**
     * Bumped only by reset; each Entry copies it when built, and sample treats an Entry from an
     * older generation as stale.
     */
    private static long generation;

    /**
     * solid holds section Y coordinates, not array indices, of sections that are not all air, in
     * ascending order; ground is a section Y coordinate, or Integer.MIN_VALUE when any probe
     * column found no ground.
     */
    record Geometry(int[] solid, int ground) {}

    /**
     * Cached facts for one column, registered as a palette watcher on each section it was built
     * from; run sets dirty so the next sample rescans instead of reusing geometry.
     */
    private static final class Entry implements Runnable {
        final LevelChunkSection[] sections;
        final Geometry geometry;
        final long generation;
        volatile boolean dirty;

        Entry(LevelChunkSection[] sections, Geometry geometry) {
            // The copy keeps the array as it was when sampled, so a later in-place swap of a slot
            // in the chunk's live array shows up as a mismatch in sample.
            this.sections = sections.clone();
            this.geometry = geometry;
            generation = NativeColumnGeometry.generation;
            for (var section : sections) {
                ((SectionPaletteRevision) section).stellarAscent$watchPalette(this);
            }
        }

        @Override public void run() { dirty = true; }
    }

    static Geometry sample(ChunkAccess chunk) {
        var sections = chunk.getSections();
        var owner = (NativeColumnGeometryAccess) chunk;
        var entry = (Entry) owner.stellarAscent$geometryFacts();
        boolean valid = entry != null && entry.generation == generation && !entry.dirty
                && SectionArrayIdentity.same(entry.sections, sections);
        if (valid) return entry.geometry;

        var solid = new IntArrayList();
        for (int i = 0; i < sections.length; i++) {
            if (!sections[i].hasOnlyAir()) solid.add(chunk.getMinSection() + i);
        }
        // Each probe is folded in with Math.min, so ground is the lowest of the four probe
        // results, and one probe finding nothing drives it to Integer.MIN_VALUE.
        int ground = Integer.MAX_VALUE;
        var local = new int[] {4, 12};
        for (int lx : local) {
            for (int lz : local) {
                int found = Integer.MIN_VALUE;
                for (int y = chunk.getMaxBuildHeight() - 1; y >= chunk.getMinBuildHeight(); y--) {
                    var section = sections[chunk.getSectionIndex(y)];
                    if (section.hasOnlyAir()) {
                        // Jumps to the bottom block of the all-air section so the loop's decrement
                        // lands on the top of the section below, e.g. y = 79 becomes 64, then 63.
                        y -= Math.floorMod(y, 16);
                        continue;
                    }
                    var state = section.getBlockState(lx, y & 15, lz);
                    // Air, leaves and logs are looked through so a tree canopy is not taken as
                    // ground; other blocks that neither occlude nor carry fluid fall through both
                    // tests and are skipped too.
                    if (state.isAir() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) continue;
                    if (state.canOcclude() || !state.getFluidState().isEmpty()) {
                        // Stores the section Y coordinate, e.g. stone at y 70 gives 70 >> 4 = 4.
                        found = y >> 4;
                        break;
                    }
                }
                ground = Math.min(ground, found);
            }
        }

        var solidSections = solid.toIntArray();
        // When a rescan in the same generation gives equal values, the old Geometry object is
        // kept, so callers comparing by reference see no change.
        var geometry = entry != null && entry.generation == generation
                && entry.geometry.ground() == ground && Arrays.equals(entry.geometry.solid(), solidSections)
                ? entry.geometry : new Geometry(solidSections, ground);
        if (entry != null) for (var section : entry.sections) ((SectionPaletteRevision) section).stellarAscent$unwatchPalette(entry);
        owner.stellarAscent$geometryFacts(new Entry(sections, geometry));
        return geometry;
    }

    /**
     * Invalidates every cached Entry at once; the next sample of each column rescans and builds a
     * new Geometry even when its values are unchanged.
     */
    static void reset() { generation++; }

    /**
     * Checks that the incrementally kept ready-section set equals a full scan of render sections
     * with a current mesh, keyed by packed section position; throws if chunked render data is
     * missing or the sets differ.
     */
    static void validateReadyIndex() {
        var body = ClientHugeWorld.body();
        if (body == null || !(body.getRenderData() instanceof VanillaChunkedSubLevelRenderData data)) {
            throw new IllegalStateException("No native section index to validate");
        }
        var index = ((NativeReadySections) data).stellarAscent$readySections();
        var expected = new LongOpenHashSet();
        for (var section : data.allRenderSections()) {
            if (((NativeSectionReadiness) section).stellarAscent$currentMesh()) {
                var origin = section.getOrigin();
                expected.add(SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4));
            }
        }
        if (!expected.equals(index)) {
            throw new IllegalStateException("Incremental native coverage differs from full resident-mesh scan");
        }
        StellarAscent.LOGGER.info(
                "INCREMENTAL NATIVE COVERAGE PASSED: {} resident addresses exactly match all {} render sections",
                index.size(), data.allRenderSections().size()
        );
    }

    /**
     * Runs the self-checks in order and throws IllegalStateException at the first failure; it
     * needs a loaded client level, since it reads the biome registry from it.
     */
    static void validate() {
        validateReadyIndex();
        CompiledSectionConnectivity.validateClosed(new SectionRenderDispatcher.CompiledSection());
        StellarAscent.LOGGER.info(
                "NATIVE COMPILED CONNECTIVITY PASSED: actual zero-layer closed/EMPTY/unknown"
                + " sections preserve all 36 effective visibility pairs and closed -> open ->"
                + " closed -> unknown three-slot traversal");
        SectionProofValidation.run();
        var biomes = Minecraft.getInstance().level.registryAccess().registryOrThrow(Registries.BIOME);
        var chunk = new ProtoChunk(new ChunkPos(0, 0), UpgradeData.EMPTY,
                LevelHeightAccessor.create(-64, 384), biomes, null);

        var empty = sample(chunk);
        if (empty.solid().length != 0 || empty.ground() != Integer.MIN_VALUE) {
            throw new IllegalStateException("Empty coverage column");
        }
        for (int x : new int[] {4, 12}) {
            for (int z : new int[] {4, 12}) {
                // Stone at y 70 in all four probe columns puts ground at section 4 and makes that
                // section the only solid one.
                chunk.setBlockState(new BlockPos(x, 70, z), Blocks.STONE.defaultBlockState(), false);
            }
        }
        var filled = sample(chunk);
        if (filled.ground() != 4 || filled.solid().length != 1 || sample(chunk) != filled) {
            throw new IllegalStateException("Coverage cache missed actual block placement");
        }
        var source = chunk.getSection(chunk.getSectionIndex(70));
        var bytes = new FriendlyByteBuf(Unpooled.buffer());
        try {
            source.write(bytes);

            for (int x : new int[] {4, 12}) {
                for (int z : new int[] {4, 12}) {
                    chunk.setBlockState(new BlockPos(x, 70, z), Blocks.AIR.defaultBlockState(), false);
                }
            }
            if (sample(chunk).ground() != Integer.MIN_VALUE) {
                throw new IllegalStateException("Coverage cache missed block removal");
            }
            // read rewrites the section from the buffer rather than through chunk.setBlockState,
            // so only the palette watch can flag the cached entry.
            source.read(bytes);
            if (sample(chunk).ground() != 4) {
                throw new IllegalStateException("Coverage cache missed incoming section palette");
            }
            var received = sample(chunk);
            bytes.readerIndex(0);
            source.read(bytes);
            if (sample(chunk) != received) {
                throw new IllegalStateException("Identical received coverage facts lost their immutable identity");
            }
            // (0, 85, 0) lies outside the probe columns, so ground stays 4 while section 5 joins
            // solid and forces a new Geometry.
            var leaf = new BlockPos(0, 85, 0);
            chunk.setBlockState(leaf, Blocks.OAK_LEAVES.defaultBlockState(), false);
            var leaves = sample(chunk);
            if (leaves.ground() != 4 || leaves == filled) {
                throw new IllegalStateException("Coverage facts did not follow the changed foliage palette");
            }
            chunk.setBlockState(leaf, Blocks.AIR.defaultBlockState(), false);
            if (sample(chunk) == leaves || sample(chunk).ground() != 4) {
                throw new IllegalStateException("Removed foliage retained stale coverage facts");
            }

            var sections = chunk.getSections();
            int oldSectionIndex = chunk.getSectionIndex(70);
            var oldSection = sections[oldSectionIndex];
            var oldGeometry = sample(chunk);
            var replacement = new LevelChunkSection(biomes);
            // Swaps a slot of the live array directly; getSections still returns the same array,
            // so only the cloned copy held in Entry exposes the change.
            sections[oldSectionIndex] = replacement;
            var replacementGeometry = sample(chunk);
            if (chunk.getSections() != sections || replacementGeometry == oldGeometry
                    || replacementGeometry.ground() != Integer.MIN_VALUE || replacementGeometry.solid().length != 0) {
                throw new IllegalStateException("Raw in-place section replacement retained old coverage facts");
            }
            for (int x : new int[] {4, 12}) {
                for (int z : new int[] {4, 12}) {
                    // Local y 6 in section 4 is world y 70; writing straight to the section after
                    // sampling must be caught by that section's palette watch.
                    replacement.setBlockState(x, 6, z, Blocks.STONE.defaultBlockState());
                }
            }
            if (sample(chunk).ground() != 4) {
                throw new IllegalStateException("Replacement palette was not observed after raw section installation");
            }
            sections[oldSectionIndex] = oldSection;
            var restoredGeometry = sample(chunk);
            if (restoredGeometry == replacementGeometry || restoredGeometry.ground() != 4) {
                throw new IllegalStateException("Restoring a section retained the replaced palette facts");
            }
            reset();
            var regenerated = sample(chunk);
            if (regenerated == restoredGeometry || regenerated.ground() != 4 || sample(chunk) != regenerated) {
                throw new IllegalStateException("Coverage reset generation did not replace and then retain the correct facts");
            }
        } finally {
            bytes.release();
            ((NativeColumnGeometryAccess) chunk).stellarAscent$geometryFacts(null);
        }
        StellarAscent.LOGGER.info(
                "NATIVE COVERAGE CACHE PASSED: column-owned facts, empty column, block placement/removal,"
                        + " network palette, raw in-place section replacement, replacement listeners and reset generation"
        );
    }

    private NativeColumnGeometry() {}
}
