package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.world.flora.VanillaFloraGeneration;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.fml.loading.ModLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The world answers that the mod's terrain and creatures decide on, with the data packs' tags loaded as at start. */
class WorldQueriesTest {
    private static MinecraftServer server;

    @BeforeAll
    static void loadWorld() throws Exception {
        server = ModLauncher.createServer();
        TagManager.bindTags(server.registryAccess());
    }

    @Test
    void floraGrowsOnBlocksOfTheDirtTagOnly() {
        LevelChunkSection section = new LevelChunkSection(server.registryAccess().registryOrThrow(Registries.BIOME));
        section.setBlockState(4, 4, 4, Blocks.PODZOL.defaultBlockState());
        section.setBlockState(8, 4, 8, Blocks.STONE.defaultBlockState());
        assertTrue(VanillaFloraGeneration.place(section, 4, 5, 4, Set.of("dandelion"), 0L));
        assertEquals(Blocks.DANDELION, section.getBlockState(4, 5, 4).getBlock());
        assertFalse(VanillaFloraGeneration.place(section, 8, 5, 8, Set.of("dandelion"), 0L));
    }
}
