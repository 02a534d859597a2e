/*
 * Builds one server for the whole class, with tags bound, and asks the world questions that
 * terrain and creature code depend on. The flora test places a dandelion in a bare chunk section
 * above podzol and above stone, and checks that VanillaFloraGeneration accepts only the podzol.
 * The water test fills three blocks with water, moves a zombie into it and then out of it, and
 * reads its fluid state after each baseTick.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.world.flora.VanillaFloraGeneration;

import java.nio.file.Files;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.fml.loading.ModLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The world answers that the mod's terrain and creatures decide on, with the data packs' tags loaded as at start. */
class WorldQueriesTest {
    /**
     * One server is shared by every test in the class; loadWorld creates it before the first test
     * runs.
     */
    private static MinecraftServer server;

    @BeforeAll
    static void loadWorld() throws Exception {
        ModLauncher.bootstrap();
        server = ModLauncher.createServer(Files.createTempDirectory("stellarascent-world"));
        // Binding the tags to the server's registries makes tag checks, such as the dirt tag and
        // FluidTags.WATER, give their loaded answers.
        TagManager.bindTags(server.registryAccess());
    }

    @Test
    void floraGrowsOnBlocksOfTheDirtTagOnly() {
        // The section stands alone, not inside a level, and needs only the biome registry.
        LevelChunkSection section = new LevelChunkSection(server.registryAccess().registryOrThrow(Registries.BIOME));
        section.setBlockState(4, 4, 4, Blocks.PODZOL.defaultBlockState());
        section.setBlockState(8, 4, 8, Blocks.STONE.defaultBlockState());
        // The flower goes one block above the podzol at y 4.
        assertTrue(VanillaFloraGeneration.place(section, 4, 5, 4, Set.of("dandelion"), 0L));
        assertEquals(Blocks.DANDELION, section.getBlockState(4, 5, 4).getBlock());
        // The same request above stone must fail.
        assertFalse(VanillaFloraGeneration.place(section, 8, 5, 8, Set.of("dandelion"), 0L));
    }

    @Test
    void aMobInDeepWaterIsInItAndUnderIt() {
        ServerLevel level = server.overworld();
        // Water fills y 100 to 102 at x 0, z 0, three blocks deep.
        for (int y = 100; y < 103; y++) level.setBlock(new BlockPos(0, y, 0), Blocks.WATER.defaultBlockState(), 3);
        Entity zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(0.5, 100.0, 0.5);
        // baseTick refreshes the fluid flags and heights that are checked below.
        zombie.baseTick();
        assertTrue(zombie.isInWater() && zombie.isUnderWater() && !zombie.isInLava());
        // The zombie's box runs from y 100 to just under 102, so it covers water rows 100 and 101.
        // Row 101 has water above it and counts at full height, which gives 102 − 100 = 2.0.
        assertEquals(2.0, zombie.getFluidHeight(FluidTags.WATER), 0.01);

        // At y 120 there is no water, so the same tick must clear the flags and the height.
        zombie.moveTo(0.5, 120.0, 0.5);
        zombie.baseTick();
        assertFalse(zombie.isInWater());
        assertEquals(0.0, zombie.getFluidHeight(FluidTags.WATER));
    }
}
