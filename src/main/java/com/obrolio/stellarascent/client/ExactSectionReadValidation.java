/*
 * Checks the palette revision counter and listener that a LevelChunkSection exposes once cast to
 * SectionPaletteRevision. The run method encodes a series of source sections and reads each one
 * into the same target section. Each read call asserts three things: that the revision and the
 * listener count rose by exactly the expected amount, that the decoder consumed every byte, and
 * that the decoded block states, biomes and air-only flag match a fresh section decoding the same
 * bytes. The expected amount is 1 when the bytes represent a change and 0 for an identical repeat.
 * Each buffer is released in its own finally block.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.lang.ref.Reference;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

final class ExactSectionReadValidation {
    static void run() {
        Registry<Biome> biomes = Minecraft.getInstance().level.registryAccess()
                .registryOrThrow(Registries.BIOME);
        LevelChunkSection target = new LevelChunkSection(biomes);
        // A one-element array lets the lambda increment a counter that read can also inspect.
        int[] notifications = new int[1];
        Runnable listener = () -> notifications[0]++;
        ((SectionPaletteRevision) target).stellarAscent$watchPalette(listener);
        try {
            LevelChunkSection airSource = new LevelChunkSection(biomes);
            FriendlyByteBuf air = bytes(airSource);
            try {
                // A fresh target already holds only air, yet the first read of air bytes must
                // still count as one change. The identical repeat must count as none.
                read(target, air, biomes, notifications, 1);
                read(target, air, biomes, notifications, 0);
            } finally {
                air.release();
            }

            airSource.setBlockState(0, 0, 0, Blocks.STONE.defaultBlockState());
            FriendlyByteBuf stoneA = bytes(airSource);
            try {
                read(target, stoneA, biomes, notifications, 1);
                read(target, stoneA, biomes, notifications, 0);
                // The target is edited directly to dirt, so re-reading the unchanged stone bytes
                // must count as one change and restore stone. The next repeat must count as none.
                target.getStates().set(0, 0, 0, Blocks.DIRT.defaultBlockState());
                read(target, stoneA, biomes, notifications, 1);
                read(target, stoneA, biomes, notifications, 0);
            } finally {
                stoneA.release();
            }

            // recreate gives an empty container of the same shape, and all 4×4×4 = 64 biome cells
            // are then set to desert.
            var desertBiomes = airSource.getBiomes().recreate();
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++)
                    desertBiomes.set(x, y, z, biomes.getHolderOrThrow(Biomes.DESERT));
            LevelChunkSection biomeSource = new LevelChunkSection(
                    airSource.getStates().copy(), desertBiomes);
            FriendlyByteBuf raw = bytes(biomeSource);
            try {
                read(target, raw, biomes, notifications, 1);
                read(target, raw, biomes, notifications, 0);
                // The live biome container of the target is edited directly. The next read of the
                // same bytes must therefore count as one change.
                var liveBiomes = (PalettedContainer<Holder<Biome>>) target.getBiomes();
                liveBiomes.set(0, 0, 0, biomes.getHolderOrThrow(Biomes.FOREST));
                read(target, raw, biomes, notifications, 1);
                read(target, raw, biomes, notifications, 0);

                // Setting and restoring a block leaves an unused palette entry, so the bytes differ
                // while the decoded contents stay the same.
                LevelChunkSection variantSource = new LevelChunkSection(
                        target.getStates().copy(), target.getBiomes());
                // Setting gold and then putting the original state back leaves gold in the
                // palette, so the encoded bytes differ even though the blocks do not.
                BlockState original = variantSource.getBlockState(1, 2, 3);
                variantSource.getStates().set(1, 2, 3, Blocks.GOLD_BLOCK.defaultBlockState());
                variantSource.getStates().set(1, 2, 3, original);
                FriendlyByteBuf variant = bytes(variantSource);
                try {
                    // If the encoding came out byte-for-byte identical, the following reads would
                    // prove nothing, so this throws.
                    if (variant.writerIndex() == raw.writerIndex()
                            && ByteBufUtil.equals(variant, 0, raw, 0, variant.writerIndex())) {
                        throw new IllegalStateException("Section encoding proof failed to add an unused palette entry");
                    }
                    // The different encoding must be counted once even though the decoded contents
                    // match, and its repeat must count as none.
                    read(target, variant, biomes, notifications, 1);
                    read(target, variant, biomes, notifications, 0);
                } finally {
                    variant.release();
                }
            } finally {
                raw.release();
            }

            LevelChunkSection entitySource = new LevelChunkSection(biomes);
            entitySource.setBlockState(0, 0, 0, Blocks.CHEST.defaultBlockState());
            FriendlyByteBuf entity = bytes(entitySource);
            try {
                // With a chest in the section, every read must notify, including an identical
                // repeat, so both reads expect one change.
                read(target, entity, biomes, notifications, 1);
                read(target, entity, biomes, notifications, 1);
            } finally {
                entity.release();
            }
            StellarAscent.LOGGER.info("EXACT SECTION RECEIPTS PASSED: first air read, identical repeat decoding, live raw block/biome edits, real block/biome changes, different valid palette encoding and repeated block-entity notification; all 4096 states/64 biomes match fresh original decoding");
        } finally {
            // Keeps the listener strongly reachable until the whole sequence has finished, so it
            // stays alive while reads still expect notifications.
            Reference.reachabilityFence(listener);
        }
    }

    /**
     * Encodes the section into a new unpooled buffer. The caller owns the buffer and must release
     * it.
     */
    private static FriendlyByteBuf bytes(LevelChunkSection source) {
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        source.write(out);
        return out;
    }

    private static void read(LevelChunkSection target, FriendlyByteBuf bytes,
                             Registry<Biome> biomes, int[] notifications, int changed) {
        int revision = ((SectionPaletteRevision) target).stellarAscent$paletteRevision();
        int notified = notifications[0];
        // Each check rewinds the reader so one buffer can be decoded several times.
        bytes.readerIndex(0);
        target.read(bytes);
        if (((SectionPaletteRevision) target).stellarAscent$paletteRevision()
                != revision + changed || notifications[0] != notified + changed) {
            throw new IllegalStateException("Section read changed exact receipt/listener semantics: expected " + changed + " notifications");
        }
        // A full read must end exactly at the writer index, so any change to byte consumption is
        // caught here.
        if (bytes.readerIndex() != bytes.writerIndex()) {
            throw new IllegalStateException(
                    "Section receipt comparison changed decoder byte consumption");
        }
        LevelChunkSection reference = new LevelChunkSection(biomes);
        bytes.readerIndex(0);
        reference.read(bytes);
        // Every one of the 16³ = 4096 block states is compared by identity with the fresh decode,
        // and so are the 4³ = 64 biome cells below.
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
            if (target.getBlockState(x, y, z) != reference.getBlockState(x, y, z)) {
                throw new IllegalStateException("Repeat section receipt changed an actual decoded block state");
            }
        }
        for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++) {
            if (target.getNoiseBiome(x, y, z) != reference.getNoiseBiome(x, y, z)) {
                throw new IllegalStateException("Repeat section receipt changed an actual decoded biome");
            }
        }
        if (target.hasOnlyAir() != reference.hasOnlyAir()) {
            throw new IllegalStateException("Repeat section receipt changed actual empty-block count");
        }
    }
    private ExactSectionReadValidation() {}
}
