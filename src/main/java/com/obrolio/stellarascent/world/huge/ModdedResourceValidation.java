package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AsteroidOrePalette;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.structure.templatesystem.TagMatchTest;

/**
 * Real optional-mod fixture for planet resources: ores from other mods are offered per planet
 * seed, the choice is kept, ore features drop the ores not chosen, and native deep pages receive
 * only chosen ores.
 */
public final class ModdedResourceValidation {
    private ModdedResourceValidation() {
    }

    /** Throws unless the universal genetics fixture is enabled, like its sibling fixtures. */
    public static void run(ServerPlayer player) {
        // Enabled by the JVM system property, like the other fixtures.
        if (!Boolean.getBoolean("stellarascent.hugeClientUniversalGenetics")) {
            throw new IllegalStateException("Fixture disabled");
        }
        ServerLevel level = player.serverLevel();
        List<String> offered = AsteroidOrePalette.candidates(level.registryAccess());
        // Without ores from other mods the fixture is skipped, not failed.
        if (offered.isEmpty()) {
            StellarAscent.LOGGER.info("MODDED RESOURCES SKIPPED: no ores from other mods are registered");
            return;
        }
        Set<Block> optional = Set.copyOf(AsteroidOrePalette.resolve(offered));
        // Stone in the resolved set is taken as an offered id that did not resolve.
        check(!optional.contains(Blocks.STONE), "An offered ore id did not resolve to a real block");
        // A fixed seed keeps the run repeatable; the palette is asked twice to prove it is kept.
        long seed = 0x5EEDL;
        List<String> palette = PlanetResourcePalette.get(level, seed);
        check(!palette.isEmpty(), "Planet received no modded resources");
        check(palette.equals(PlanetResourcePalette.get(level, seed)), "Planet resource palette changed between requests");
        // The planet may only choose from the offered ores.
        check(offered.containsAll(palette), "Planet palette holds an ore that was never offered");
        List<Block> selected = AsteroidOrePalette.resolve(palette);

        // An ore feature listing every offered ore keeps exactly the chosen ones.
        ArrayList<OreConfiguration.TargetBlockState> targets = new ArrayList<>();
        for (Block ore : optional)
            targets.add(OreConfiguration.target(new TagMatchTest(BlockTags.STONE_ORE_REPLACEABLES), ore.defaultBlockState()));
        // Vein size 8 and discard chance 0; the filter is given every optional ore and the chosen
        // ones.
        OreConfiguration filtered = PlanetOreGeneration.filter(new OreConfiguration(targets, 8, 0.0F), optional, Set.copyOf(selected));
        Set<Block> kept = new HashSet<>();
        for (OreConfiguration.TargetBlockState target : filtered.targetStates) kept.add(target.state.getBlock());
        // Set equality fails on a chosen ore that was dropped as well as on an unchosen ore that
        // was kept.
        check(kept.equals(Set.copyOf(selected)), "Ore feature kept " + kept + " instead of the planet palette");

        // Deep stone pages are searched until one receives a deposit; every placed block must be
        // one of the chosen ores.
        NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
        int deposits = 0;
        try {
            byte[] stone = NativeTerrainPage.encode(palettes.empty(Blocks.STONE.defaultBlockState()));
            // Up to 64 pages are tried, and the search stops at the first page that gets any
            // deposit.
            for (long u = 0; u < 64 && deposits == 0; u++) {
                // Only u changes between tries, so every try is a different page key on the same
                // face and height.
                PageKey key = new PageKey(1, CubeSurface.Face.TOP, u, 0, -4);
                byte[] out = PlanetOreGeneration.deposits(key, stone, seed, selected, palettes);
                // Receiving the same array back means no deposit was placed in this page.
                if (out == stone) continue;
                LevelChunkSection section = palettes.decode(NativeTerrainPage.decode(out));
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++) {
                            Block block = section.getBlockState(x, y, z).getBlock();
                            // Every block other than stone was placed by the deposit pass.
                            if (block == Blocks.STONE) continue;
                            check(selected.contains(block), "Deep page received an ore outside the palette: " + block);
                            deposits++;
                        }
            }
        } catch (IOException failed) {
            // A codec failure fails the fixture instead of counting as no deposit.
            throw new IllegalStateException("Native page codec failed", failed);
        }
        check(deposits > 0, "No deep page received a modded deposit");
        StellarAscent.LOGGER.info("MODDED RESOURCES PASSED: {} offered ores, {} kept for the planet, {} deposit blocks placed",
                offered.size(), palette.size(), deposits);
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
