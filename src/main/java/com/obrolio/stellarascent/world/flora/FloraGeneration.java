package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ecology.HabitatBiology;
import com.obrolio.stellarascent.world.ecology.SpeciesRange;
import com.obrolio.stellarascent.world.ecology.WorldBiomes;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.PageKey;

import java.util.List;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Natural alien flora of generated terrain pages. A page is decorated once: it gets a
 * "FloraVersion" marker, so a saved page (with its harvested or removed plants) is never
 * repopulated. Each fresh page of a living world gets one to three regional species, each placed
 * only in a biome its range allows, with its block entity and first growth tick written into the
 * page in page-local coordinates.
 */
public final class FloraGeneration {
    /**
     * Only the presence of "FloraVersion" is checked, so changing this value does not redecorate
     * saved pages.
     */
    private static final int VERSION = 1;
    /** Plant life of the End and the Nether, which stars do not carry. */
    private static final Set<Block> STELLAR_LIFE = Set.of(Blocks.CHORUS_PLANT, Blocks.CHORUS_FLOWER,
            Blocks.RED_MUSHROOM, Blocks.BROWN_MUSHROOM, Blocks.CRIMSON_FUNGUS, Blocks.WARPED_FUNGUS,
            Blocks.CRIMSON_ROOTS, Blocks.WARPED_ROOTS, Blocks.NETHER_SPROUTS, Blocks.WEEPING_VINES,
            Blocks.WEEPING_VINES_PLANT, Blocks.TWISTING_VINES, Blocks.TWISTING_VINES_PLANT, Blocks.NETHER_WART);

    /** Aster keeps its vanilla vegetation, and stars and lifeless worlds carry none. */
    public static boolean naturalAllowed(int planet) {
        // Aster and invalid ids are rejected before any registry entry is looked up.
        if (planet == 0 || !UniverseRegistry.valid(planet) || HugeEcology.star(planet)) return false;
        return PlanetEnvironment.of(UniverseRegistry.entry(planet).spec()).fauna() != PlanetEnvironment.Fauna.LIFELESS;
    }

    /**
     * Removes End and Nether plants (and alien flora) from a star's page section, leaving water
     * where a plant was waterlogged, and drops their block entities and ticks from the page.
     * Returns the number of plant blocks removed.
     */
    public static int stripStellarLife(LevelChunkSection section, CompoundTag page) {
        int removed = 0;
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
            BlockState state = section.getBlockState(x, y, z);
            if (!STELLAR_LIFE.contains(state.getBlock()) && !state.is(ModBlocks.FLORA.get())) continue;
            // A waterlogged plant leaves a water source behind, and any other plant leaves air.
            section.setBlockState(x, y, z, state.getFluidState().isEmpty()
                    ? Blocks.AIR.defaultBlockState() : state.getFluidState().createLegacyBlock());
            removed++;
        }
        for (String key : List.of("block_entities", "block_ticks")) {
            if (!page.contains(key, Tag.TAG_LIST)) continue;
            page.getList(key, Tag.TAG_COMPOUND).removeIf(raw -> {
                CompoundTag entry = (CompoundTag) raw;
                // Saved block ticks name their block under "i", while block entities use "id".
                // Only flora entries are dropped.
                return "stellarascent:flora".equals(entry.getString(key.equals("block_ticks") ? "i" : "id"));
            });
        }
        return removed;
    }

    /** Decorates a fresh page once; returns the number of plants placed (0 for a decorated page). */
    public static int decorate(PageKey key, LevelChunkSection section, CompoundTag page, RegistryAccess access) {
        if (page.contains("FloraVersion")) return 0;
        // The marker is written before the life checks, so pages of stars and lifeless worlds are
        // also marked and never looked at again.
        page.putInt("FloraVersion", VERSION);
        int planet = (int) key.body();
        if (!naturalAllowed(planet)) return 0;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        long seed = entry.spec().terrainSeed();
        List<SpeciesRange.Biome> palette = WorldBiomes.palette(access, planet);
        double gravity = StellarClimate.gravity(entry.spec());
        // The page key and the planet seed together seed the generator, so a page always gets the
        // same plants.
        SplittableRandom random = new SplittableRandom(FloraGenome.mix(seed ^ FloraGenome.mix(key.hashCode())));
        // 1 to 3 plants are wanted.
        int wanted = 1 + random.nextInt(3), placed = 0;
        // Existing lists are reused so earlier entries stay. A new list is written back below.
        ListTag entities = page.contains("block_entities", Tag.TAG_LIST) ? page.getList("block_entities", Tag.TAG_COMPOUND) : new ListTag();
        ListTag ticks = page.contains("block_ticks", Tag.TAG_LIST) ? page.getList("block_ticks", Tag.TAG_COMPOUND) : new ListTag();
        // At most 64 columns are tried, so a sparse page can end with fewer plants than wanted.
        for (int attempt = 0; attempt < 64 && placed < wanted; attempt++) {
            int x = random.nextInt(16), z = random.nextInt(16);
            // Each attempt draws exactly three values, whatever the column turns out to hold.
            long roll = random.nextLong();
            // The topmost supported cell of the column: solid ground under air or still water.
            for (int y = 14; y >= 0; y--) {
                BlockState ground = section.getBlockState(x, y, z), above = section.getBlockState(x, y + 1, z);
                boolean water = above.is(Blocks.WATER) && above.getFluidState().isSource();
                if (!above.isAir() && !water) continue;
                if (ground.isAir() || !ground.getFluidState().isEmpty()
                        || ground.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()) continue;
                // Noise biomes are stored every 4 blocks, so x 13 reads biome cell 3.
                String biome = WorldBiomes.id(section.getNoiseBiome(x >> 2, (y + 1) >> 2, z >> 2));
                FloraRoster.Regional species = pick(seed, water, roll, palette, biome);
                if (species != null) {
                    place(section, entities, ticks, x, y + 1, z, water, species, HabitatBiology.plant(species.genome(), gravity),
                            entry.spec().name(), placed);
                    placed++;
                }
                // Only the topmost ground of a column is tried, and a column gets at most one
                // plant even when no species fits there.
                break;
            }
        }
        page.put("block_entities", entities);
        page.put("block_ticks", ticks);
        return placed;
    }

    /** Aquatic species for water; otherwise the land habitats in an order the roll picks. */
    private static FloraRoster.Regional pick(long seed, boolean water, long roll, List<SpeciesRange.Biome> palette, String biome) {
        if (water) return FloraRoster.choose(seed, FloraGenome.Habitat.AQUATIC, roll, palette, biome);
        FloraGenome.Habitat[] land = {FloraGenome.Habitat.MEADOW, FloraGenome.Habitat.ARID, FloraGenome.Habitat.SHADE};
        for (int i = 0; i < land.length; i++) {
            // The roll picks the first land habitat and the rest follow in turn. A roll of 2 mod 3
            // tries SHADE, then MEADOW, then ARID. floorMod keeps negative rolls in range.
            FloraRoster.Regional found = FloraRoster.choose(seed, land[(int) Math.floorMod(roll + i, 3L)], roll, palette, biome);
            if (found != null) return found;
        }
        return null;
    }

    private static void place(LevelChunkSection section, ListTag entities, ListTag ticks, int x, int y, int z, boolean water,
            FloraRoster.Regional species, FloraGenome adapted, String world, int index) {
        // Natural plants start mature and facing up. They are lit only when their adapted genome
        // is luminous.
        section.setBlockState(x, y, z, ModBlocks.FLORA.get().defaultBlockState()
                .setValue(FloraBlock.AGE, 3).setValue(FloraBlock.WATERLOGGED, water)
                .setValue(FloraBlock.LIT, adapted.has(FloraGenome.Trait.LUMINOUS)));
        CompoundTag entity = new CompoundTag();
        entity.putString("id", "stellarascent:flora");
        entity.putInt("x", x); entity.putInt("y", y); entity.putInt("z", z);
        // The DNA holds the gravity-adapted genome, while "Genome" and "GenomeVersion" keep the
        // unadapted species seed and generation.
        entity.put("DnaGenome", Genomes.flora(adapted));
        entity.put("Ecology", WorldBiomes.record(species.range(), world));
        entity.putLong("Genome", species.genome().seed());
        entity.putInt("GenomeVersion", species.genome().generation());
        entity.putString("Origin", world);
        entity.putLong("GrowthAt", 0L);
        entity.putLong("PulseUntil", 0L);
        entities.add(entity);
        // The first growth tick is staggered so a page's plants do not all tick together.
        CompoundTag tick = new CompoundTag();
        tick.putString("i", "stellarascent:flora");
        tick.putInt("x", x); tick.putInt("y", y); tick.putInt("z", z);
        // "t" is the delay and "p" the priority of a saved tick. The first three plants tick after
        // 20, 27 and 34 ticks.
        tick.putInt("t", 20 + index * 7);
        tick.putInt("p", 0);
        ticks.add(tick);
    }

    private FloraGeneration() {
    }
}
