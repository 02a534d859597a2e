/*
 * Checks that a RenderChunk snapshot that captured a fixed section offset returns the same block
 * states as one that uses the original index lookup. It needs the validation property, the client
 * thread, a loaded level and no GPU timing in progress. If the feature is disabled it returns
 * early; otherwise it first requires at least one live capture. A private chunk with filled first,
 * middle and last sections is snapshotted once inside a fixture scope and once outside it, and the
 * two are compared on a worker thread. A chunk that overrides its section index, and an empty
 * chunk, must both keep the original lookup.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.RenderChunkSnapshotAccess;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Benchmark-only oracle for same-palette offset and original fallback parity. */
final class NativeRenderSectionIndexValidation {
    static void run() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation") || !mc.isSameThread()
                || level == null || GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Section-index proof needs an unmeasured fixture client");
        }
        // Live native snapshots must already have captured their section offset
        // before the private fixtures below are constructed.
        if (!NativeRenderSectionIndices.ENABLED) return;
        long liveCaptures = NativeRenderSectionIndices.liveCaptures();
        check(liveCaptures > 0L, "No actual current native snapshot captured its section offset before the private oracle");
        StellarAscent.LOGGER.info("NATIVE SECTION INDEX PRE-ORACLE CAPTURES: {} actual native snapshot constructors; "
                        + "private fixture snapshots excluded, no block-read count inferred",
                liveCaptures);
        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(-17, -33));
        // More than two sections keeps indices 0, count / 2 and count - 1 distinct.
        int count = chunk.getSectionsCount();
        check(count > 2, "Section-index proof needs first/middle/last sections");
        for (int index : new int[]{0, count / 2, count - 1}) {
            LevelChunkSection blocks = new LevelChunkSection(biomes);
            for (int i = 0; i < 4096; i++) {
                // Adding index shifts the five-state cycle for each section, so the filled
                // sections differ cell by cell.
                blocks.setBlockState(i & 15, i >> 8, i >> 4 & 15, material(i + index));
            }
            chunk.getSections()[index] = blocks;
        }

        RenderChunk optimized;
        // Only this snapshot is built inside a fixture scope. The control below is built outside
        // one and must not capture the offset.
        try (NativeRenderPaletteSnapshots.Scope ignored = NativeRenderPaletteSnapshots.fixture(chunk)) {
            optimized = RenderChunkSnapshotAccess.stellarAscent$create(chunk);
        }
        RenderChunk control = RenderChunkSnapshotAccess.stellarAscent$create(chunk);
        NativeRenderSectionIndex captured = (NativeRenderSectionIndex) optimized;
        check(captured.stellarAscent$fixedSectionIndex(), "Actual private RenderChunk did not capture native section offset");
        check(captured.stellarAscent$minimumSection() == chunk.getMinSection(), "Captured native minimum differs from original");
        check(!((NativeRenderSectionIndex) control).stellarAscent$fixedSectionIndex(), "Unpublished control unexpectedly bypassed original index call");

        int probes = CompletableFuture.supplyAsync(() -> {
            int tested = 0;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // -1 and count lie one section outside the range, and the remaining indices include
            // unfilled sections. Both snapshots must agree on all of them.
            for (int index : new int[]{-1, 0, 1, count / 2, count - 1, count}) {
                // Converts a section index to its base block Y; for example, a minimum section of
                // -4 and index 0 give -4 << 4 = -64.
                int base = (chunk.getMinSection() + index) << 4;
                for (int i = 0; i < 4096; i++) {
                    cursor.set(-272 + (i & 15), base + (i >> 8), -528 + (i >> 4 & 15));
                    check(optimized.getBlockState(cursor) == control.getBlockState(cursor),
                        "Original worker state differs at " + cursor);
                    tested++;
                }
            }
            // Extreme Y values, including both int limits, only need to match between the two
            // snapshots, whatever each one returns.
            for (int y : new int[]{Integer.MIN_VALUE, -4097, -65, -64, -17, -16, -1, 0, 1, 15, 16, 17,
                    319, 320, 4095, 4096, Integer.MAX_VALUE}) {
                cursor.set(-1, y, -17);
                check(optimized.getBlockState(cursor) == control.getBlockState(cursor),
                    "Extreme original worker state differs at " + cursor);
                tested++;
            }
            return tested;
        }).join();

        AtomicInteger callbacks = new AtomicInteger();
        // Shifts every section index up by one and counts calls, so a snapshot that bypassed this
        // override would read the wrong section.
        LevelChunk custom = new LevelChunk(level, new ChunkPos(-19, -35)) {
            @Override public int getSectionIndex(int y) {
                callbacks.incrementAndGet();
                return super.getSectionIndex(y) + 1;
            }
        };
        LevelChunkSection customBlocks = new LevelChunkSection(biomes);
        customBlocks.setBlockState(0, 0, 0, Blocks.DIAMOND_BLOCK.defaultBlockState());
        // Minimum build height maps to index 0, and the override turns that into 1, so the diamond
        // can only be found through the override.
        custom.getSections()[1] = customBlocks;
        RenderChunk fallback;
        try (NativeRenderPaletteSnapshots.Scope ignored = NativeRenderPaletteSnapshots.fixture(custom)) {
            fallback = RenderChunkSnapshotAccess.stellarAscent$create(custom);
        }
        // Even inside a fixture scope, a chunk with an overridden index must not capture a fixed
        // offset.
        check(!((NativeRenderSectionIndex) fallback).stellarAscent$fixedSectionIndex(), "Custom chunk did not retain original index accessor");
        int before = callbacks.get();
        check(fallback.getBlockState(new BlockPos(0, level.getMinBuildHeight(), 0)) == Blocks.DIAMOND_BLOCK.defaultBlockState(),
            "Custom shifted section-index callback was skipped");
        // One block read must call the override exactly once.
        check(callbacks.get() == before + 1, "Custom index callback invocation count changed");

        EmptyLevelChunk empty = new EmptyLevelChunk(level, new ChunkPos(-20, -36), biomes.getHolderOrThrow(Biomes.PLAINS));
        // Built outside any scope; an empty chunk must keep the original path and read air at the
        // origin.
        RenderChunk emptySnapshot = RenderChunkSnapshotAccess.stellarAscent$create(empty);
        check(!((NativeRenderSectionIndex) emptySnapshot).stellarAscent$fixedSectionIndex()
                && emptySnapshot.getBlockState(BlockPos.ZERO).isAir(), "Empty chunk original air path changed");
        StellarAscent.LOGGER.info("NATIVE SECTION INDEX PARITY PASSED: {} actual original worker block-state probes, "
                + "first/middle/last and null sections, negative coordinates and extreme Y; same palettes and original "
                + "range/crash path, one original custom-index callback and empty fallback preserved; no live chunks "
                + "or light/model callbacks changed", probes);
    }

    private static BlockState material(int i) {
        // i is never negative here, so i % 5 always picks one of the five cases.
        return switch (i % 5) {
            case 0 -> Blocks.STONE.defaultBlockState();
            case 1 -> Blocks.GLASS.defaultBlockState();
            case 2 -> Blocks.WATER.defaultBlockState();
            case 3 -> Blocks.LAVA.defaultBlockState();
            default -> Blocks.AIR.defaultBlockState();
        };
    }

    private static void check(boolean value, String message) { if (!value) throw new IllegalStateException(message); }

    private NativeRenderSectionIndexValidation() { }
}
