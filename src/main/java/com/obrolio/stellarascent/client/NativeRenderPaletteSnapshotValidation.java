/*
 * Runs a fixture-only check that RenderChunk snapshots of private, unpublished chunks keep their
 * block states when the source section is later overwritten. For each of three material pairs it
 * fills one section with the first material, takes a snapshot inside a fixture scope, and decodes
 * a packet-encoded uniform section of the second material over the source. It then reads the
 * snapshot on a worker thread, grows the snapshot's own palette, and decodes a later uniform
 * section, checking after each step that snapshot and source stay apart. A final mixed stone/glass
 * section must be copied cell for cell without sharing storage, after which the section-index
 * validation runs.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.RenderChunkSnapshotAccess;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/** Exercises private current-column snapshots without changing publication. */
final class NativeRenderPaletteSnapshotValidation {
    /**
     * The casts are needed because both copy() and the snapshot palette list give back an untyped
     * container.
     */
    @SuppressWarnings("unchecked")
    static void run() {
        // Fails at once unless the validation system property is set, so this never runs in a
        // normal client.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
        ClientLevel level = Minecraft.getInstance().level;
        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        // index is the section that holds Y=64, and base is that section's lowest block Y, for
        // example 64 >> 4 = 4 and 4 << 4 = 64.
        int index = level.getSectionIndex(64), base = level.getSectionYFromSectionIndex(index) << 4, cases = 0, aliasWitnesses = 0;
        // In each pair, [0] is the state the section starts with and [1] is the state decoded over
        // it. The pairs rotate, so every material appears once on each side.
        for (BlockState[] materials : new BlockState[][]{
            {Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState()},
            {Blocks.WATER.defaultBlockState(), Blocks.LAVA.defaultBlockState()},
            {Blocks.LAVA.defaultBlockState(), Blocks.STONE.defaultBlockState()}
        }) {
            LevelChunk chunk = new LevelChunk(level, new ChunkPos(0, 0));
            // Builds a section whose block container holds only materials[0] and borrows biomes
            // from a fresh empty section.
            LevelChunkSection source = new LevelChunkSection(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                materials[0], PalettedContainer.Strategy.SECTION_STATES), new LevelChunkSection(biomes).getBiomes()); // CurrentColumn + SetSection
            chunk.getSections()[index] = source;
            PalettedContainer<BlockState> baseline = (PalettedContainer<BlockState>) source.getStates().copy();

            // The fixture copy counter is sampled first, so the check below proves the
            // uniform-copy hook actually ran during this construction.
            RenderChunk snapshot; long before = NativeRenderPaletteSnapshots.fixtureCopies();
            // The scope registers this chunk as the thread's fixture, so the gate accepts it and
            // copy hooks count it as fixture work. The scope closes before any reads.
            try (NativeRenderPaletteSnapshots.Scope ignored = NativeRenderPaletteSnapshots.fixture(chunk)) { // ActualConstructor
                snapshot = RenderChunkSnapshotAccess.stellarAscent$create(chunk); // UniformDetach
            }
            check(NativeRenderPaletteSnapshots.fixtureCopies() > before,
                "Actual RenderChunk uniform-copy hook was not exercised");

            LevelChunkSection incoming = new LevelChunkSection(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                materials[1], PalettedContainer.Strategy.SECTION_STATES), new LevelChunkSection(biomes).getBiomes());
            // Decodes a uniform materials[1] section into the existing source object, replacing
            // its states in place.
            read(source, incoming);                                                               // AlreadyUniformReplace
            // This is counted rather than failed: a baseline copy showing the new material shows
            // it aliases the original container.
            if (baseline.get(0, 0, 0) == materials[1]) aliasWitnesses++;                           // OriginalAdapterAliasWitness
            same(source.getStates(), materials[1]);

            // Every cell must still read materials[0] from a common-pool thread after the source
            // was overwritten. join() rethrows any failed check.
            CompletableFuture.runAsync(() -> snapshotSame(snapshot, base, materials[0])).join(); // Worker
            PalettedContainer<BlockState> owned = (PalettedContainer<BlockState>)
                ((RenderChunkSnapshotAccess) snapshot).stellarAscent$paletteSnapshots().get(index);
            // Writing a second state into a single-value container forces it to grow its palette.
            // The source must stay all materials[1] while the snapshot sees diamond, which shows
            // the resize reached only the snapshot's own container.
            owned.set(3, 4, 5, Blocks.DIAMOND_BLOCK.defaultBlockState());                    // PrivateResize
            same(source.getStates(), materials[1]);
            check(snapshot.getBlockState(new BlockPos(3, base + 4, 5)) == Blocks.DIAMOND_BLOCK.defaultBlockState(),
                "Detached palette did not own its resize callback");

            // A second decode, back to materials[0], must not undo the diamond stored in the
            // snapshot's container.
            read(source, new LevelChunkSection(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, materials[0],
                PalettedContainer.Strategy.SECTION_STATES), new LevelChunkSection(biomes).getBiomes())); // LaterUniform
            check(snapshot.getBlockState(new BlockPos(3, base + 4, 5)) == Blocks.DIAMOND_BLOCK.defaultBlockState(),
                "Later original packet changed a detached snapshot");
            cases++;
        }

        LevelChunk chunk = new LevelChunk(level, new ChunkPos(0, 0));
        LevelChunkSection mixed = new LevelChunkSection(biomes);
        // The cell index maps to x = i & 15, z = (i >> 4) & 15 and y = i >> 8; for example i = 273
        // gives x 1, z 1, y 1. Parity of x alternates stone and glass, so the section is never
        // uniform.
        for (int i = 0; i < 4096; i++) mixed.setBlockState(i & 15, i >> 8, i >> 4 & 15, (i & 1) == 0
            ? Blocks.STONE.defaultBlockState() : Blocks.GLASS.defaultBlockState()); // MixedOriginalLocalState
        chunk.getSections()[index] = mixed; RenderChunk snapshot; // ActualConstructor
        try (NativeRenderPaletteSnapshots.Scope ignored = NativeRenderPaletteSnapshots.fixture(chunk)) {
            snapshot = RenderChunkSnapshotAccess.stellarAscent$create(chunk);
        }
        PalettedContainer<BlockState> copied = (PalettedContainer<BlockState>)
            ((RenderChunkSnapshotAccess) snapshot).stellarAscent$paletteSnapshots().get(index);
        // Each of the 4096 cells must match the source before the source is touched.
        for (int i = 0; i < 4096; i++) check(copied.get(i & 15, i >> 8, i >> 4 & 15)
            == mixed.getBlockState(i & 15, i >> 8, i >> 4 & 15), "Mixed original snapshot changed");
        // Cell (0,0,0) came from i = 0, which is even, so it was stone. Changing it in the source
        // must leave the copy at stone.
        mixed.setBlockState(0, 0, 0, Blocks.GOLD_BLOCK.defaultBlockState()); // OriginalPrivateSource
        check(copied.get(0, 0, 0) == Blocks.STONE.defaultBlockState(), "Mixed original snapshot shared storage");
        StellarAscent.LOGGER.info("NATIVE UNIFORM SNAPSHOT PARITY PASSED: {} actual private RenderChunk snapshots retained "
                + "all4096 original states after uniform packet replacements on worker access, {} original alias witnesses; "
                + "independent resize ownership, later packets and mixed original copies verified; no live chunks changed",
            cases, aliasWitnesses);
        // The section-index checks run only after every palette case has passed.
        NativeRenderSectionIndexValidation.run(); // SectionIndexAliasOracle
    }

    /**
     * Moves incoming into target through the same byte encoding a packet uses, checking both the
     * encoded form and that the decoder consumed the whole payload.
     */
    private static void read(LevelChunkSection target, LevelChunkSection incoming) {
        FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
        // The section writes a short first and then the states container, whose first byte is bits
        // per entry. That byte sitting at offset 2 must be zero, which marks a single-value
        // palette.
        try { incoming.write(bytes); check(bytes.getUnsignedByte(bytes.readerIndex() + 2) == 0,
            "Uniform fixture was not encoded with the single-value palette"); target.read(bytes);
            check(!bytes.isReadable(), "Original section decoder did not consume its exact payload"); }
        finally { bytes.release(); }
    }

    /**
     * Chunk (0,0) puts local and world X/Z at the same values, so only Y needs the section base
     * added.
     */
    private static void snapshotSame(RenderChunk snapshot, int base, BlockState expected) {
        for (int i = 0; i < 4096; i++) check(snapshot.getBlockState(new BlockPos(i & 15, base + (i >> 8), i >> 4 & 15))
            == expected, "Worker snapshot changed after original uniform packet decode at cell " + i);
    }

    /**
     * Reads the container directly, without going through a snapshot, using the same cell-index
     * layout as above.
     */
    private static void same(PalettedContainer<BlockState> palette, BlockState expected) {
        for (int i = 0; i < 4096; i++) check(palette.get(i & 15, i >> 8, i >> 4 & 15) == expected,
            "Live private source changed at cell " + i);
    }

    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }

    private NativeRenderPaletteSnapshotValidation() { }
}
