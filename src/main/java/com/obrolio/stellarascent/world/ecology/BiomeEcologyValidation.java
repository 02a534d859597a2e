/*
 * Runs a live end-to-end check of biome ecology for the player's current habitat and throws
 * IllegalStateException at the first failed expectation. It checks generator palettes, decorates
 * two synthetic chunk sections, rolls native fauna, and follows a plant's range through save,
 * cutting, harvest, replanting and scanning. On the way it changes real world state: it places
 * blocks, replaces the main-hand item, rewrites the given plant's ecology and adds to the
 * inventory. The returned tag is a saved land alien, taken for later use as a scanner portrait.
 */
package com.obrolio.stellarascent.world.ecology;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraGeneration;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.flora.FloraRoster;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.huge.AlienEggItem;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativePagePalettes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** End-to-end biome ecology fixture, enabled by the stellarascent.hugeClientFlora system property. */
public final class BiomeEcologyValidation {
    public static CompoundTag run(ServerPlayer p, BlockPos source, FloraBlockEntity plant) {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case, so any other value disables the fixture.
        if (!Boolean.getBoolean("stellarascent.hugeClientFlora"))
            throw new IllegalStateException("Biome fixture disabled");
        ServerLevel l = p.serverLevel();
        var h = HugeWorldRuntime.habitat(p);
        var body = UniverseRegistry.entry(h.planet());
        var palette = WorldBiomes.palette(l.registryAccess(), h.planet());
        // The home body must offer both plains and ocean, because the two decorated sections below
        // use those biomes and the roster lookup at the species check searches this palette.
        require(palette.stream().anyMatch(b -> b.id().equals("minecraft:plains"))
                && palette.stream().anyMatch(b -> b.id().equals("minecraft:ocean")),
                "home generator palette");
        int fixedPlanets = 0, fixedMoons = 0;
        for (var entry : UniverseRegistry.entries()) {
            var recipe = PlanetEnvironment.of(entry.spec());
            // Only bodies whose environment fixes a single biome and is not marked original are
            // checked; all others are skipped and not counted.
            if (!recipe.singleBiome() || recipe.original()) continue;
            // The comparison is list equality, so the palette must hold exactly one entry,
            // "minecraft:" plus the recipe biome, with no duplicates.
            require(WorldBiomes.palette(l.registryAccess(), entry.planet()).stream()
                            .map(SpeciesRange.Biome::id).toList().equals(List.of("minecraft:" + recipe.biome())),
                    "fixed biome palette " + entry.spec().name());
            if (entry.spec().kind() == UniverseCatalog.Kind.MOON) fixedMoons++;
            else if (entry.spec().kind() == UniverseCatalog.Kind.PLANET) fixedPlanets++;
        }
        // At least one fixed planet and one fixed moon must exist, so an empty or one-sided
        // universe fails here rather than passing silently.
        require(fixedPlanets > 0 && fixedMoons > 0, "fixed planet and moon fixtures");

        // Decorate an empty plains section and an empty ocean section; only the ocean
        // may receive aquatic flora.
        var registry = l.registryAccess().registryOrThrow(Registries.BIOME);
        var palettes = new NativePagePalettes(l.registryAccess());
        // The false pass builds a plains section and the true pass builds an ocean section; only
        // the ocean pass floods the section with water.
        for (boolean water : new boolean[]{false, true}) {
            var biome = registry.getHolderOrThrow(water ? Biomes.OCEAN : Biomes.PLAINS);
            var page = palettes.empty(Blocks.AIR.defaultBlockState());
            // The block states come from decoding an all-air page, and the biome container is
            // filled with the single biome chosen for this pass.
            var section = new LevelChunkSection(palettes.decode(page).getStates(),
                    new PalettedContainer<>(registry.asHolderIdMap(), biome,
                            PalettedContainer.Strategy.SECTION_BIOMES));
            // Every column gets a dirt floor at y=3; in the ocean pass y=4 to 15 becomes water,
            // leaving no air above the floor.
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                section.setBlockState(x, 3, z, Blocks.DIRT.defaultBlockState());
                if (water) for (int y = 4; y < 16; y++)
                    section.setBlockState(x, y, z, Blocks.WATER.defaultBlockState());
            }
            // Decorate writes its plants into the page's block_entities list; between one and
            // three placements are accepted.
            int count = FloraGeneration.decorate(h.page(source), section, page, l.registryAccess());
            require(count > 0 && count <= 3, "natural biome flora placed");
            for (var raw : page.getList("block_entities", Tag.TAG_COMPOUND)) {
                var tag = (CompoundTag) raw;
                // Rebuilds the unadapted genome from the stored seed and version so it can be
                // compared with the adapted DNA genome.
                var original = FloraGenome.of(tag.getLong("Genome"), tag.getInt("GenomeVersion"));
                var g = Genomes.flora(tag.getCompound("DnaGenome"));
                // The stored genome must equal the authored one after HabitatBiology.plant scales
                // it for this body's gravity.
                require(g.equals(HabitatBiology.plant(original, StellarClimate.gravity(body.spec()))),
                        "natural flora inherits water/gravity adaptation");
                require((g.habitat() == FloraGenome.Habitat.AQUATIC) == water,
                        "natural flora water compatibility");
                var range = WorldBiomes.range(tag.getCompound("Ecology"));
                require(range.allows(WorldBiomes.id(biome)), "natural flora biome filter");
                // Finds the regional species with the same unadapted genome. orElseThrow raises
                // NoSuchElementException, not the usual IllegalStateException, if none matches.
                var expected = FloraRoster.regional(body.spec().terrainSeed(), palette).stream()
                        .filter(s -> s.genome().equals(original)).findFirst().orElseThrow();
                require(expected.range().equals(range), "natural species range not rerolled");
            }
            // Decorating the same page a second time must place nothing, so existing vegetation is
            // neither duplicated nor replaced.
            require(FloraGeneration.decorate(h.page(source), section, page, l.registryAccess()) == 0,
                    "saved vegetation remains untouched");
        }

        // Native fauna must match the source biome and keep their range through
        // saves, scanner records and eggs.
        var portrait = new CompoundTag();
        // The source biome id is used only in the success log line.
        String at = WorldBiomes.id(l.getBiome(h.plot(source)));
        // There are 2 × 32 = 64 rolls in total; a roll that yields no alien is skipped without
        // failing.
        for (boolean water : new boolean[]{false, true}) for (int roll = 0; roll < 32; roll++) {
            var alien = HugeEcology.nativeAlien(l, h, source, water, roll);
            if (alien == null) continue;
            require(alien.aquatic() == water, "native fauna habitat selection");
            require(HugeEcology.nativeRangeAllows(l, h, source, alien),
                    "native fauna source biome filter");
            // Copied so that the foreign range written into persistent data further down cannot
            // change the value the later checks compare against.
            var ecology = alien.getPersistentData().getCompound("Ecology").copy();
            var tag = new CompoundTag();
            alien.addAdditionalSaveData(tag);
            require(ecology.equals(tag.getCompound("Ecology")), "fauna scanner record");
            // The Scanned* and Habitat fields are added after the Ecology comparison, so the
            // reload at the next step reads the scanner-shaped tag.
            tag.putFloat("ScannedHealth", alien.getHealth());
            tag.putFloat("ScannedMaxHealth", alien.getMaxHealth());
            tag.putDouble("ScannedScale", alien.getScale());
            tag.putString("Habitat", body.spec().name());
            var restored = ModEntities.PROCEDURAL_ALIEN.get().create(l);
            restored.readAdditionalSaveData(tag);
            require(ecology.equals(restored.getPersistentData().getCompound("Ecology")), "fauna save reload");
            var egg = AlienEggItem.egg(alien.genomeSeed(), false, ecology);
            require(egg.get(DataComponents.CUSTOM_DATA).copyTag().getCompound("Ecology").equals(ecology),
                    "egg native range inheritance");
            // Replaces the live alien's range with a foreign-only specialist range; the earlier
            // save tag keeps the real range, so the portrait remains valid.
            alien.getPersistentData().put("Ecology",
                    WorldBiomes.record(new SpeciesRange(List.of("test:outside_native_range"), true),
                            "Fixture"));
            require(!HugeEcology.nativeRangeAllows(l, h, source, alien),
                    "wrong biome rejected before spawning");
            // The first land alien fills the portrait. A later land alien replaces it only if its
            // range is specialist, so the result is the last specialist land alien, or else the
            // first land alien.
            if (!water && (portrait.isEmpty() || WorldBiomes.range(ecology).specialist()))
                portrait = tag;
        }
        // Fails if all 32 land rolls produced no alien.
        require(!portrait.isEmpty(), "fauna scanner fixture");

        // Scanner, save state and both item-derived plant inheritances retain range.
        var plantRange = WorldBiomes.record(new SpeciesRange(List.of("minecraft:plains"), true),
                body.spec().name());
        // Overwrites the given plant's ecology with a plains-only specialist range under this
        // body's name; all later checks compare against this value.
        plant.ecology(plantRange);
        var saved = plant.saveWithoutMetadata(l.registryAccess());
        var restored = new FloraBlockEntity(plant.getBlockPos(), plant.getBlockState());
        // Loads into a fresh entity at the same position and state, so equality proves the range
        // is stored in the save tag.
        restored.loadWithComponents(saved, l.registryAccess());
        require(restored.ecology().equals(plantRange), "flora save range inheritance");
        var cutting = FloraItems.specimen(plant.genome(), plantRange);
        require(FloraItems.ecology(cutting).equals(plantRange), "cutting native range inheritance");
        // Harvest must succeed, and some inventory stack must then be a cutting with the plant's
        // genome and this range.
        require(plant.harvest(p), "native range harvest");
        require(p.getInventory().items.stream().anyMatch(s -> s.is(ModItems.FLORA_CUTTING.get())
                && FloraItems.genome(s).equals(plant.genome())
                && FloraItems.ecology(s).equals(plantRange)),
                "harvested cutting retains home range");
        // The replant spot is two blocks along +x. Dirt goes below it, and the spot plus the three
        // blocks above it are cleared to air.
        var cultivated = plant.getBlockPos().offset(2, 0, 0);
        l.setBlock(cultivated.below(), Blocks.DIRT.defaultBlockState(), 3);
        for (int dy = 0; dy < 4; dy++) l.setBlock(cultivated.above(dy), Blocks.AIR.defaultBlockState(), 3);
        // Replaces whatever was in the main hand with the cutting made earlier.
        p.setItemInHand(InteractionHand.MAIN_HAND, cutting);
        var use = new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(cultivated.below()), Direction.UP,
                        cultivated.below(), false));
        // Simulates clicking the top face of the dirt. The action must consume, and a flora block
        // entity carrying the same range must appear at the spot.
        require(cutting.getItem().useOn(use).consumesAction()
                        && l.getBlockEntity(cultivated) instanceof FloraBlockEntity crop
                        && crop.ecology().equals(plantRange),
                "replanted native range inheritance");
        // The block is set to AGE 3 before advancing, so the scan is taken from a plant in that
        // state.
        l.setBlock(plant.getBlockPos(), plant.getBlockState().setValue(FloraBlock.AGE, 3), 3);
        plant.advance();
        require(plant.scan().getCompound("Ecology").equals(plantRange), "flora scanner native range");
        require(WorldBiomes.description(plantRange).getStyle().getHoverEvent() != null,
                "native range tooltip");
        // The "64" in the message matches the roll count of the fauna loop, not the number of
        // aliens actually produced.
        StellarAscent.LOGGER.info("BIOME ECOLOGY PASSED: exact palettes for {} planets and {} moons; plains/ocean natural flora; 64 native fauna selections in {}; rejected foreign biomes; preserved species identities; flora/fauna saves, scanner records, cuttings and eggs",
                fixedPlanets, fixedMoons, at);
        return portrait;
    }
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
    private BiomeEcologyValidation() {}
}
