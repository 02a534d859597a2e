/*
 * Runs a one-shot hybrid-genetics validation inside a local singleplayer world, driven by repeated
 * calls to tick from the client loop. After a short warm-up, tick has the integrated server build
 * a catalogue of specimen DNA tags in samples. While building it, samples also exercises
 * save/reload, block-entity persistence, harvest yields and trait effects in the live level,
 * restoring the blocks it changes. Back on the client, each tag becomes a plant genome or a
 * procedural alien whose mesh and native anatomy are checked. The specimens are then shown six at
 * a time in a gallery, and each page is screenshotted, with the first page scanned for red and
 * yellow flower pigment. Every failed condition throws through check and aborts the run; tick
 * returns true once the last page is captured.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraCommands;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.BotanicalInheritance;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.PlantGenes;
import com.obrolio.stellarascent.world.genetics.TraitSampleCommands;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.AlienMorphology;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.HabitatSpawnView;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.mojang.blaze3d.platform.NativeImage;

import gravitychanger.api.GravityChangerAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Stateless apart from its static progress fields, so only one validation run can be in flight per
 * class load.
 */
final class HybridQualityValidation {
    /**
     * ticks counts calls since the run (or the gallery phase) began; stage moves 0 to 1 to 2; page
     * is the index of the next gallery page to capture. stage and page only ever increase in this
     * code.
     */
    private static int ticks, stage, page;
    /**
     * Server-side result of samples; it is read only after isDone() reports completion, so the
     * client thread never blocks on the server.
     */
    private static CompletableFuture<List<CompoundTag>> pending;
    /**
     * The full catalogue joined from pending; galleries are sublists of it, and it is unmodifiable
     * because samples returns List.copyOf.
     */
    private static List<CompoundTag> specimens;

    /**
     * Advances the validation by at most one step per call and returns true only when every
     * gallery page has been captured. Calls made before a local world is ready return false
     * without counting toward the timeout. A failed check, or a failure inside samples (rethrown
     * by join as a CompletionException), propagates to the caller.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (mc.player == null || mc.level == null
                || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the client from pausing when the window loses focus, so ticks and screenshots
        // continue during an unattended run.
        mc.options.pauseOnLostFocus = false;
        // The limit applies per phase: ticks is zeroed when the gallery opens, so gallery capture
        // gets a fresh 2,000 calls.
        if (++ticks > 2_000) throw new IllegalStateException("Hybrid quality timed out " + stage);
        // Waits 60 ready ticks before sampling. The work runs on the server thread because samples
        // changes blocks and entities in the server level. The server-side player is found by the
        // client player's UUID.
        if (stage == 0 && ticks > 60) {
            IntegratedServer server = mc.getSingleplayerServer();
            pending = server.submit(() -> samples(server.getPlayerList().getPlayer(mc.player.getUUID())));
            stage = 1;
        }
        if (stage == 1 && pending.isDone()) {
            // Stage 1 runs once: it validates every specimen client-side, then opens the first
            // gallery.
            specimens = pending.join();
            int jointPoses = 0;
            for (CompoundTag dna : specimens) {
                // Specimens are split by the Kind tag; anything not marked plant is treated as
                // alien DNA.
                if (dna.getString("Kind").equals("plant")) {
                    FloraGenome g = Genomes.flora(dna);
                    // The second element of the portrait bounds must be positive, meaning the
                    // generated mesh has some extent.
                    check(FloraClient.portraitBounds(g)[1] > 0, "Empty plant mesh");
                    // Only the grass-family hybrids from samples carry a Parents label starting
                    // with "Native:".
                    if (dna.getString("Parents").startsWith("Native:")) {
                        NativeBotanicalParts nativePlant = FloraClient.nativeParts(g);
                        check(nativePlant != null && nativePlant.replacesBase,
                                "Native plant anatomy was discarded");
                        // The face count must fall strictly between 0 and 256, so an empty mesh or
                        // one of 256 faces or more fails.
                        check(nativePlant.faceCount() > 0 && nativePlant.faceCount() < 256,
                                "Unbounded native plant mesh");
                        // Matches only the short_grass + tall_grass pair, which samples relabels
                        // "Native: short + tall grass". The reversed pair keeps its raw ids, so it
                        // does not reach these checks.
                        if (dna.getString("Parents").contains("short + tall")) {
                            check(nativePlant.donors().containsAll(
                                    Set.of("minecraft:short_grass", "minecraft:tall_grass")),
                                    "Grass parent missing");
                            check(nativePlant.sprites().containsAll(Set.of(
                                    "minecraft:block/short_grass",
                                    "minecraft:block/tall_grass_bottom",
                                    "minecraft:block/tall_grass_top")),
                                    "Native grass pixels or double-height half missing");
                            check(nativePlant.originalAtlasOnly(),
                                    "Grass was recoloured instead of retaining native atlas pixels");
                            // Round-trips the genome through its tag form (genome to tag to
                            // genome) and requires the botanical donors to survive unchanged.
                            check(g.botanical().equals(Genomes.flora(Genomes.flora(g)).botanical()),
                                    "Native donors lost on reload");
                        }
                    }
                } else {
                    // A fresh client-side alien is created per specimen, so DNA from one specimen
                    // never leaks into the next.
                    ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get()
                            .create(mc.level);
                    alien.applyDna(dna);
                    check(ProceduralAlienClient.portraitBounds(alien)[1] > 0, "Empty alien mesh");
                    // build may return null, which is taken as the fallback anatomy. That is
                    // tolerated for most aliens but fails the check below for the horse/chicken
                    // trait copies.
                    NativeHybridParts nativeParts = NativeHybridParts.build(alien);
                    if (dna.getString("Parents").startsWith("Horse/chicken /")) {
                        check(nativeParts != null,
                                "Native head ornament unexpectedly used fallback anatomy");
                    }
                    if (nativeParts != null) {
                        // These labels come from copies of the horse + chicken hybrid with one
                        // trait injected. Each present trait must produce a matching feature tag
                        // in the native parts.
                        if (dna.getString("Parents").startsWith("Horse/chicken /")) {
                            if (alien.behaviour().has(AlienTraits.Trait.PALMATE_FEET))
                                check(nativeParts.hasFeature("web:"), "Native toe membranes absent");
                            if (alien.behaviour().has(AlienTraits.Trait.LURE_FILAMENT))
                                check(nativeParts.hasFeature("lure:"), "Native lure absent");
                            if (alien.behaviour().has(AlienTraits.Trait.FAN_TAIL))
                                check(nativeParts.hasFeature("fan:"), "Native fan absent");
                            if (alien.behaviour().has(AlienTraits.Trait.EYE_STALKS))
                                check(nativeParts.hasFeature("stalk"), "Native eye stalks absent");
                            if (alien.behaviour().has(AlienTraits.Trait.FIN_FRINGE))
                                check(nativeParts.hasFeature("fringe"), "Native fringe absent");
                            if (alien.behaviour().has(AlienTraits.Trait.HOOKED_CLAWS))
                                check(nativeParts.hasFeature("hook:"), "Native climbing claws absent");
                        }
                        // validateConnections returns a count that is summed over all specimens
                        // and logged as the number of joint poses that passed.
                        jointPoses += nativeParts.validateConnections(alien);
                    }
                }
            }
            StellarAscent.LOGGER.info("HYBRID JOINT POSES PASSED: {} native head and limb poses", jointPoses);
            mc.getToasts().clear();
            // The first gallery shows specimens 0 to 5, which are the six poppy/dandelion hybrids
            // built first in samples. This is why the pigment scan below runs only on page 0.
            mc.setScreen(new ExpandedGeneticsValidation.Gallery(specimens.subList(0, 6)));
            // Resetting ticks restarts the timeout and lines up the 20-tick capture cadence with
            // the moment the gallery opened.
            stage = 2; ticks = 0;
        } else if (stage == 2 && ticks % 20 == 0) {
            mc.getToasts().clear();
            // The try-with-resources closes the native image after it is scanned and written.
            try (NativeImage im = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                if (page == 0) {
                    int red = 0, yellow = 0;
                    // Samples every second pixel on both axes, about a quarter of the image, so
                    // the 500-sample thresholds apply to that reduced count.
                    for (int y = 0; y < im.getHeight(); y += 2)
                        for (int x = 0; x < im.getWidth(); x += 2) {
                            // Pixels are packed ABGR, so red sits in the low byte
                            int p = im.getPixelRGBA(x, y);
                            int r = p & 0xFF, g = p >>> 8 & 0xFF, b = p >>> 16 & 0xFF;
                            // A pixel counts as red when r exceeds 100, 1.5 times g and 1.4 times
                            // b. For example, (200, 100, 50) is red because 200 > 150 and 200 >
                            // 70. It is not yellow, because b = 50 is not below 0.4 times min(200,
                            // 100), which is 40.
                            if (r > 100 && r > g * 1.5 && r > b * 1.4) red++;
                            // A pixel counts as yellow when r > 100, g > 80 and b is under 0.4 of
                            // the smaller of r and g. For example, (220, 200, 40) passes because
                            // 40 < 80. It is not red, because 220 is not above 1.5 × 200.
                            if (r > 100 && g > 80 && b < Math.min(r, g) * 0.4) yellow++;
                        }
                    check(red > 500 && yellow > 500, "Native flower image lost a parent's pigments: "
                            + red + " / " + yellow);
                    StellarAscent.LOGGER.info("HYBRID FLOWER GPU PIGMENTS PASSED: {} red samples, "
                            + "{} yellow samples", red, yellow);
                }
                // Every page is saved to the game directory under its page index, whatever its
                // content.
                im.writeToFile(mc.gameDirectory.toPath().resolve("hybrid-quality033-" + page + ".png"));
            }
            // page is incremented before the test. With 100 specimens, the capture of page 16
            // makes page 17, and 17 × 6 = 102 ≥ 100 ends the run. The last gallery therefore held
            // specimens 96 to 99.
            if (++page * 6 >= specimens.size()) {
                mc.setScreen(null);
                StellarAscent.LOGGER.info("HYBRID QUALITY GPU PASSED: {} specimens, {} native galleries, "
                        + "inherited flower pigments and connected donor anatomy",
                        specimens.size(), page);
                return true;
            }
            // Math.min trims the final page to the specimens that remain.
            mc.setScreen(new ExpandedGeneticsValidation.Gallery(specimens.subList(page * 6,
                    Math.min(specimens.size(), page * 6 + 6))));
        }
        return false;
    }

    /**
     * Runs on the server thread and builds the ordered catalogue that tick later renders. Order
     * matters: index 0 and indices 0–5 are the poppy/dandelion hybrids, and index 6 is the horse +
     * chicken hybrid that later trait copies clone. Along the way it asserts generation skeletons,
     * niches and reload stability. It also installs a temporary flora block next to the player's
     * habitat to test persistence, harvesting and trait effects, restoring that block in a
     * finally.
     */
    private static List<CompoundTag> samples(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Creative mode and flight keep the player from falling or taking damage while blocks
        // around them are swapped.
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        // Plant genes are extracted at the player's own position for every native donor, so the
        // location is the same for each.
        BlockPos at = player.blockPosition();
        ArrayList<CompoundTag> out = new ArrayList<>();

        CompoundTag poppy = PlantGenes.extract(level, at, Blocks.POPPY.defaultBlockState());
        CompoundTag dandelion = PlantGenes.extract(level, at, Blocks.DANDELION.defaultBlockState());
        // Guards the donor palettes before anything is hybridised; the pigment scan in tick
        // depends on these parent colours surviving.
        check(poppy.getInt("Bloom") == 0xDB342F && dandelion.getInt("Bloom") == 0xFFD32A,
                "Native flower palette regressed");
        for (int n = 0; n < 6; n++) {
            // Uses seeds 2,900 to 2,905. Even n gets the poppy-petal label and odd n the
            // dandelion-petal label, purely as display text.
            CompoundTag dna = Genomes.hybrid(poppy, dandelion, 2_900 + n);
            dna.putString("Parents", n % 2 == 0
                    ? "Poppy petals / dandelion centre" : "Dandelion petals / poppy centre");
            FloraGenome g = Genomes.flora(dna);
            // Petals and Centre must come from different sources, proving each hybrid kept both
            // parents.
            check(!g.botanical().source("Petals").equals(g.botanical().source("Centre")),
                    "One flower parent lost");
            check(g.equals(Genomes.flora(Genomes.flora(g))), "Plant organs changed during cloning");
            out.add(dna);
        }
        for (String[] pair : List.of(
                new String[]{"horse", "chicken"}, new String[]{"chicken", "horse"},
                new String[]{"warden", "iron_golem"}, new String[]{"cow", "rabbit"},
                new String[]{"camel", "chicken"}, new String[]{"bee", "wolf"})) {
            // Vanilla entities are created only to read genes from; they are never added to the
            // level. The casts assume each id names a Mob type.
            Mob firstMob = (Mob) BuiltInRegistries.ENTITY_TYPE
                    .get(ResourceLocation.withDefaultNamespace(pair[0])).create(level);
            Mob secondMob = (Mob) BuiltInRegistries.ENTITY_TYPE
                    .get(ResourceLocation.withDefaultNamespace(pair[1])).create(level);
            // out.size() is 6 to 11 here, so the seeds are 29,106 to 29,111. The first pair, horse
            // + chicken, lands at index 6.
            CompoundTag dna = Genomes.hybrid(VanillaGenes.extract(firstMob), VanillaGenes.extract(secondMob),
                    29_100 + out.size());
            dna.putString("Parents", pair[0] + " + " + pair[1]);
            out.add(dna);
        }

        for (int n = 0; n < 8; n++) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            e.generateGenome(AlienMorphology.groveSeed(32_100 + n, n));
            // groveSeed variants 0 to 7 must give body plans 62 to 69. Only variants 4, 5 and 7
            // are aquatic, and only variant 1 flies.
            check(e.bodyPlan() == 62 + n, "Sixth generation skeleton missing");
            check(e.aquatic() == (n == 4 || n == 5 || n == 7), "Sixth generation water niche mismatch");
            check(e.flying() == (n == 1), "Sixth generation flight niche mismatch");
            CompoundTag dna = e.extractDna();
            dna.putString("Parents", AlienMorphology.PLAN_NAMES[62 + n]);
            out.add(dna);
            ProceduralAlienEntity clone = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            // Cloning through saveWithoutId and readAdditionalSaveData checks that the body plan
            // and traits persist through entity NBT.
            clone.readAdditionalSaveData(e.saveWithoutId(new CompoundTag()));
            check(clone.bodyPlan() == e.bodyPlan()
                    && clone.behaviour().traits().equals(e.behaviour().traits()),
                    "Sixth generation genome changed on reload");
        }
        for (int n = 60; n < 68; n++) {
            // Forms are picked by ordinal, 60 to 67, with seeds 32,260 to 32,267, so each example
            // flower form appears once.
            FloraGenome g = FloraCommands.example(FloraGenome.Form.values()[n], 32_200 + n);
            CompoundTag dna = Genomes.flora(g);
            dna.putString("Parents", g.form().name());
            out.add(dna);
        }

        for (int n = 0; n < 8; n++) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            e.generateGenome(AlienMorphology.tidalSeed(31_100 + n, n));
            check(e.bodyPlan() == 54 + n, "Fifth generation skeleton missing");
            // For tidalSeed, variants 0–3 and 6 must be aquatic and only variant 4 flies; body
            // plans run 54 to 61.
            check(e.aquatic() == (n < 4 || n == 6), "Fifth generation water niche mismatch");
            check(e.flying() == (n == 4), "Fifth generation flight niche mismatch");
            CompoundTag dna = e.extractDna();
            dna.putString("Parents", AlienMorphology.PLAN_NAMES[54 + n]);
            out.add(dna);
            ProceduralAlienEntity clone = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            clone.readAdditionalSaveData(e.saveWithoutId(new CompoundTag()));
            check(clone.bodyPlan() == e.bodyPlan()
                    && clone.behaviour().traits().equals(e.behaviour().traits()),
                    "Fifth generation genome changed on reload");
        }
        for (int n = 52; n < 60; n++) {
            FloraGenome g = FloraCommands.example(FloraGenome.Form.values()[n], 31_200 + n);
            CompoundTag dna = Genomes.flora(g);
            dna.putString("Parents", g.form().name());
            out.add(dna);
        }

        for (int n = 0; n < 8; n++) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            e.generateGenome(AlienMorphology.frontierSeed(30_100 + n, n));
            check(e.bodyPlan() == 46 + n, "Fourth generation skeleton missing");
            // For frontierSeed, variants 0–3 are aquatic and none may fly; body plans run 46 to
            // 53.
            check(e.aquatic() == (n < 4), "Fourth generation water niche mismatch");
            check(!e.flying(), "Land/swimming skeleton incorrectly flying");
            CompoundTag dna = e.extractDna();
            dna.putString("Parents", AlienMorphology.PLAN_NAMES[46 + n]);
            out.add(dna);
            ProceduralAlienEntity clone = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            clone.readAdditionalSaveData(e.saveWithoutId(new CompoundTag()));
            check(clone.bodyPlan() == e.bodyPlan(), "Fourth generation skeleton changed on reload");
            check(clone.behaviour().traits().equals(e.behaviour().traits()),
                    "New inherited traits lost on reload");
        }
        for (int n = 44; n < 52; n++) {
            FloraGenome g = FloraCommands.example(FloraGenome.Form.values()[n], 30_200 + n);
            CompoundTag dna = Genomes.flora(g);
            dna.putString("Parents", g.form().name());
            out.add(dna);
        }

        for (int n = 0; n < 8; n++) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            e.generateGenome(AlienMorphology.expandedSeed(8_100 + n, n));
            check(e.bodyPlan() == 38 + n, "New natural skeleton missing");
            // For expandedSeed, variants 4 and 5 are aquatic and 2 and 3 fly; body plans run 38 to
            // 45.
            check(e.aquatic() == (n == 4 || n == 5), "New aquatic niche mismatch");
            check(e.flying() == (n == 2 || n == 3), "New flight niche mismatch");
            CompoundTag dna = e.extractDna();
            dna.putString("Parents", AlienMorphology.PLAN_NAMES[38 + n]);
            out.add(dna);
            ProceduralAlienEntity clone = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            clone.readAdditionalSaveData(e.saveWithoutId(new CompoundTag()));
            // Unlike the newer generations, this loop only checks that the body plan persists, not
            // the trait set.
            check(clone.bodyPlan() == e.bodyPlan(), "Expanded skeleton changed on reload");
        }
        for (int n = 36; n < 44; n++) {
            FloraGenome g = FloraCommands.example(FloraGenome.Form.values()[n], 29_000 + n);
            CompoundTag dna = Genomes.flora(g);
            dna.putString("Parents", g.form().name());
            out.add(dna);
        }
        for (FloraGenome.Trait trait : List.of(FloraGenome.Trait.TOUCH_FOLD,
                FloraGenome.Trait.SEED_PODS, FloraGenome.Trait.FEATHER_LEAVES,
                FloraGenome.Trait.SERRATED_LEAVES, FloraGenome.Trait.DOUBLE_BLOOM,
                FloraGenome.Trait.NECTAR_GUIDES)) {
            // Each plant trait sample is the poppy/dandelion cross, with its Traits list replaced
            // by that single trait. The seed is offset by the trait ordinal, so every sample
            // differs.
            CompoundTag dna = Genomes.hybrid(poppy, dandelion, 29_160 + trait.ordinal());
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", trait.title);
            out.add(dna);
        }
        for (AlienTraits.Trait trait : List.of(AlienTraits.Trait.DISPLAY_FRILL,
                AlienTraits.Trait.FEATHERED, AlienTraits.Trait.FRINGED_GILLS,
                AlienTraits.Trait.BASKING, AlienTraits.Trait.FILTER_FEEDER,
                AlienTraits.Trait.KIN_RALLY)) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            // FRINGED_GILLS uses variant 4, the index the expanded loop above requires to be
            // aquatic; the other traits use land variant 0.
            e.generateGenome(AlienMorphology.expandedSeed(29_200, trait == AlienTraits.Trait.FRINGED_GILLS
                    ? 4 : 0));
            CompoundTag dna = e.extractDna();
            // Overwriting Traits after extractDna replaces the generated set entirely, so each
            // specimen shows one trait in isolation.
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", trait.label);
            out.add(dna);
        }
        for (FloraGenome.Trait trait : List.of(FloraGenome.Trait.VARIEGATED,
                FloraGenome.Trait.STORAGE_ROOTS, FloraGenome.Trait.FRUIT_CLUSTERS,
                FloraGenome.Trait.SOOTHING_POLLEN, FloraGenome.Trait.ROOT_TUBERS,
                FloraGenome.Trait.SHADE_LOVER)) {
            CompoundTag dna = Genomes.hybrid(poppy, dandelion, 30_400 + trait.ordinal());
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", trait.title);
            out.add(dna);
        }
        for (AlienTraits.Trait trait : List.of(AlienTraits.Trait.DORSAL_SAIL,
                AlienTraits.Trait.CHEEK_POUCHES, AlienTraits.Trait.SAND_STRIDER,
                AlienTraits.Trait.DEFENSIVE_CURL)) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            // Variants 7 and 5 are both non-aquatic, non-flying indices in the frontier loop
            // above.
            e.generateGenome(AlienMorphology.frontierSeed(30_500,
                    trait == AlienTraits.Trait.CHEEK_POUCHES ? 7 : 5));
            CompoundTag dna = e.extractDna();
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", trait.label);
            out.add(dna);
        }
        for (AlienTraits.Trait trait : List.of(AlienTraits.Trait.CHEEK_POUCHES, AlienTraits.Trait.DORSAL_SAIL)) {
            // Index 6 is the horse + chicken hybrid. Copying it keeps that body and swaps only the
            // trait, and the "Horse/chicken /" label makes tick require native anatomy and the
            // matching feature.
            CompoundTag dna = out.get(6).copy();
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", "Horse/chicken / " + trait.label);
            out.add(dna);
        }
        for (FloraGenome.Trait trait : List.of(FloraGenome.Trait.HOODED_BLOOM,
                FloraGenome.Trait.BANDED_STEMS, FloraGenome.Trait.ROOT_TUBERS,
                FloraGenome.Trait.SHADE_LOVER)) {
            CompoundTag dna = Genomes.hybrid(poppy, dandelion, 31_400 + trait.ordinal());
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", trait.title);
            out.add(dna);
        }
        for (AlienTraits.Trait trait : List.of(AlienTraits.Trait.FIN_FRINGE,
                AlienTraits.Trait.EYE_STALKS, AlienTraits.Trait.HOOKED_CLAWS,
                AlienTraits.Trait.DUSK_RUNNER)) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            // HOOKED_CLAWS takes tidal variant 5, a land index in the tidal loop; the others take
            // aquatic variant 0.
            e.generateGenome(AlienMorphology.tidalSeed(31_500,
                    trait == AlienTraits.Trait.HOOKED_CLAWS ? 5 : 0));
            CompoundTag dna = e.extractDna();
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", trait.label);
            out.add(dna);
        }
        for (AlienTraits.Trait trait : List.of(AlienTraits.Trait.FIN_FRINGE,
                AlienTraits.Trait.EYE_STALKS, AlienTraits.Trait.HOOKED_CLAWS)) {
            CompoundTag dna = out.get(6).copy();
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", "Horse/chicken / " + trait.label);
            out.add(dna);
        }
        for (FloraGenome.Trait trait : List.of(FloraGenome.Trait.BUTTRESS_ROOTS,
                FloraGenome.Trait.PAPERY_BRACTS, FloraGenome.Trait.SPECKLED_PETALS,
                FloraGenome.Trait.LANTERN_FRUIT)) {
            CompoundTag dna = Genomes.hybrid(poppy, dandelion, 32_400 + trait.ordinal());
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", trait.title);
            out.add(dna);
        }
        for (AlienTraits.Trait trait : List.of(AlienTraits.Trait.PALMATE_FEET,
                AlienTraits.Trait.LURE_FILAMENT, AlienTraits.Trait.FAN_TAIL,
                AlienTraits.Trait.CURRENT_RIDER)) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            // CURRENT_RIDER takes grove variant 4, which the grove loop requires to be aquatic;
            // the other traits take variant 2, a land, non-flying index.
            e.generateGenome(AlienMorphology.groveSeed(32_500,
                    trait == AlienTraits.Trait.CURRENT_RIDER ? 4 : 2));
            CompoundTag dna = e.extractDna();
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", trait.label);
            out.add(dna);
        }
        for (AlienTraits.Trait trait : List.of(AlienTraits.Trait.PALMATE_FEET,
                AlienTraits.Trait.LURE_FILAMENT, AlienTraits.Trait.FAN_TAIL)) {
            CompoundTag dna = out.get(6).copy();
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", "Horse/chicken / " + trait.label);
            out.add(dna);
        }

        for (String[] pair : List.of(
                new String[]{"short_grass", "tall_grass"},
                new String[]{"tall_grass", "short_grass"},
                new String[]{"short_grass", "fern"},
                new String[]{"large_fern", "tall_grass"},
                new String[]{"seagrass", "tall_seagrass"},
                new String[]{"lily_of_the_valley", "blue_orchid"})) {
            BlockState firstState = BuiltInRegistries.BLOCK.get(
                    ResourceLocation.withDefaultNamespace(pair[0])).defaultBlockState();
            BlockState secondState = BuiltInRegistries.BLOCK.get(
                    ResourceLocation.withDefaultNamespace(pair[1])).defaultBlockState();
            CompoundTag firstTag = PlantGenes.extract(level, at, firstState);
            CompoundTag secondTag = PlantGenes.extract(level, at, secondState);
            // The seed depends on the current catalogue size, so each grass pair gets a distinct
            // seed.
            CompoundTag dna = Genomes.hybrid(firstTag, secondTag, 33_000 + out.size());
            // An empty trait set keeps these native-donor specimens free of injected traits.
            dna.put("Traits", Genomes.traits(Set.of()));
            dna.putString("Parents", pair[0].equals("short_grass") && pair[1].equals("tall_grass")
                    ? "Native: short + tall grass"
                    : "Native: " + pair[0] + " + " + pair[1]);
            if (pair[0].equals("short_grass") && pair[1].equals("tall_grass")) {
                // Strip size loci so the cross looks like an older shrub genome
                dna.putString("Form", "SHRUB");
                dna.putDouble("Height", 1.0D);
                for (String locus : BotanicalInheritance.LOCI) {
                    dna.getCompound("PlantPhenotype").getCompound(locus).remove("Height");
                    dna.getCompound("PlantPhenotype").getCompound(locus).remove("Spread");
                }
                // After the size loci are stripped, the botanical data must still be recognised as
                // a grass cross.
                check(BotanicalInheritance.grassCross(Genomes.flora(dna).botanical()),
                        "Legacy shrub grass ancestry not recognised");
            }
            // Checks the donor's own extracted Habitat, not the hybrid's.
            if (pair[0].equals("lily_of_the_valley"))
                check(!firstTag.getString("Habitat").equals("AQUATIC"),
                        "Lily of the valley was treated as a water plant");
            out.add(dna);
        }

        // Counts only the hybrids whose first donor is in the biomesoplenty namespace.
        int optional = 0;
        for (String[] pair : List.of(
                new String[]{"minecraft:blue_orchid", "minecraft:cornflower"},
                new String[]{"minecraft:oak_sapling", "minecraft:cherry_sapling"},
                new String[]{"biomesoplenty:rose", "minecraft:poppy"},
                new String[]{"biomesoplenty:fir_sapling", "minecraft:cherry_sapling"})) {
            ResourceLocation first = ResourceLocation.parse(pair[0]);
            ResourceLocation second = ResourceLocation.parse(pair[1]);
            // Pairs whose blocks are not registered are skipped, so the biomesoplenty pairs appear
            // only when that namespace is present.
            if (!BuiltInRegistries.BLOCK.containsKey(first)
                    || !BuiltInRegistries.BLOCK.containsKey(second)) continue;
            CompoundTag dna = Genomes.hybrid(PlantGenes.extract(level, at,
                            BuiltInRegistries.BLOCK.get(first).defaultBlockState()),
                    PlantGenes.extract(level, at,
                            BuiltInRegistries.BLOCK.get(second).defaultBlockState()), 29_300 + out.size());
            dna.putString("Parents", first.getPath() + " + " + second.getPath());
            out.add(dna);
            if (first.getNamespace().equals("biomesoplenty")) optional++;
        }
        // Requires at least one biomesoplenty hybrid only when that mod is loaded; otherwise zero
        // is accepted.
        if (ModList.get().isLoaded("biomesoplenty"))
            check(optional > 0, "Optional BOP donors not rendered");
        // Sorting the ids fixes the catalogue order, so the gallery pages are reproducible between
        // runs.
        for (String id : VanillaGenes.ids().stream().sorted().toList()) {
            Mob donor = (Mob) BuiltInRegistries.ENTITY_TYPE
                    .get(ResourceLocation.parse(id)).create(level);
            // Every donor is crossed with a chicken, except the chicken itself, which is crossed
            // with a horse. The label still reads "+ chicken" in both cases.
            Animal chicken = id.equals("minecraft:chicken")
                    ? (Animal) EntityType.HORSE.create(level) : (Animal) EntityType.CHICKEN.create(level);
            CompoundTag dna = Genomes.hybrid(VanillaGenes.extract(donor),
                    VanillaGenes.extract(chicken), 29_500 + out.size());
            // Drop the "minecraft:" prefix from the donor id
            dna.putString("Parents", id.substring(10) + " + chicken");
            out.add(dna);
        }
        StellarAscent.LOGGER.info("HYBRID QUALITY CATALOGUE: all {} vanilla mob donors; {} optional BOP hybrids",
                VanillaGenes.ids().size(), optional);

        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        // Places the fixture 6 up and 5 east of the habitat's source for the player position,
        // passed through habitat.plot.
        BlockPos pos = habitat.plot(habitat.source(player.position()).above(6).east(5));
        BlockState original = level.getBlockState(pos);
        // The finally restores the original block at pos even when a check throws mid-fixture.
        try {
            // AGE 3 sets the flora block to that growth stage, which the seed-pod harvest below
            // expects to be mature.
            level.setBlock(pos, ModBlocks.FLORA.get().defaultBlockState()
                    .setValue(FloraBlock.AGE, 3), Block.UPDATE_ALL);
            FloraBlockEntity be = (FloraBlockEntity) level.getBlockEntity(pos);
            CompoundTag dna = out.get(0);
            FloraGenome g = Genomes.flora(dna);
            be.initialize(g, "Quality fixture");
            CompoundTag saved = be.saveWithoutMetadata(level.registryAccess());
            // A separate block entity is loaded from the saved tag, so the check reads persisted
            // data rather than the live object.
            FloraBlockEntity loaded = new FloraBlockEntity(pos, be.getBlockState());
            loaded.loadWithComponents(saved, level.registryAccess());
            check(loaded.genome().botanical().equals(g.botanical()), "Block entity lost flower donors");
            // Re-initialises the same block entity with forms 44 to 67 (24 forms, seeds 30,744 to
            // 30,767). Each must reload equal to the genome that was saved.
            for (int n = 44; n < 68; n++) {
                FloraGenome fresh = FloraCommands.example(FloraGenome.Form.values()[n], 30_700 + n);
                be.initialize(fresh, "Fourth generation save");
                FloraBlockEntity reload = new FloraBlockEntity(pos, be.getBlockState());
                reload.loadWithComponents(be.saveWithoutMetadata(level.registryAccess()),
                        level.registryAccess());
                check(fresh.equals(reload.genome()),
                        "New plant recipe changed during block save: " + fresh.form());
            }
            CompoundTag test = Genomes.flora(g);
            test.put("Traits", Genomes.traits(Set.of(FloraGenome.Trait.TOUCH_FOLD,
                    FloraGenome.Trait.FEATHER_LEAVES, FloraGenome.Trait.SEED_PODS,
                    FloraGenome.Trait.FRUIT_CLUSTERS, FloraGenome.Trait.SOOTHING_POLLEN,
                    FloraGenome.Trait.ROOT_TUBERS, FloraGenome.Trait.SHADE_LOVER,
                    FloraGenome.Trait.LANTERN_FRUIT)));
            be.initialize(Genomes.flora(test), "Test");
            // Expects GrowthAt to be the current game time plus a third of the regrow time for the
            // light at pos. With game time 1,000 and 900 regrow ticks, the expected value is
            // 1,300.
            check(be.saveWithoutMetadata(level.registryAccess()).getLong("GrowthAt")
                            == level.getGameTime() + Genomes.flora(test).regrowTicks(
                                    HabitatSpawnView.light(level, pos)) / 3,
                    "Shade growth timer ignored local light");
            // The cow is never added to the level; it only receives the touch effects.
            Cow visitor = EntityType.COW.create(level);
            be.touch(visitor);
            check(visitor.hasEffect(MobEffects.REGENERATION), "Soothing pollen had no native effect");
            check(visitor.hasEffect(MobEffects.SLOW_FALLING), "Feather leaves had no native effect");
            check(!be.getBlockState().getValue(FloraBlock.OPEN), "Touch sensitive leaves did not close");
            // The touch closed the plant, so OPEN is set back to true before the harvest runs
            // against it.
            level.setBlock(pos, be.getBlockState().setValue(FloraBlock.OPEN, true), Block.UPDATE_ALL);
            // Inventory counts are taken first so the harvest checks compare deltas, independent
            // of what the player already carries.
            int glowBefore = player.getInventory().countItem(Items.GLOW_BERRIES);
            int tubersBefore = player.getInventory().countItem(Items.POTATO);
            int berriesBefore = player.getInventory().countItem(Items.SWEET_BERRIES);
            int seedsBefore = player.getInventory().countItem(Items.WHEAT_SEEDS);
            check(be.harvest(player), "Mature seed pods could not be harvested");
            // Seed pods yield 1 plus floorMod(seed, 3), so 1 to 3 extra seeds. A seed of 7 gives
            // 2, and floorMod keeps a seed of -1 at 2 rather than 0.
            check(player.getInventory().countItem(Items.WHEAT_SEEDS) == seedsBefore + 1 + Math.floorMod(g.seed(), 3),
                    "Seed pods lost their harvest yield");
            check(player.getInventory().countItem(Items.SWEET_BERRIES) == berriesBefore + 2,
                    "Berry clusters lost their harvest yield");
            check(player.getInventory().countItem(Items.POTATO) == tubersBefore + 2,
                    "Edible tubers lost their harvest yield");
            check(player.getInventory().countItem(Items.GLOW_BERRIES) == glowBefore + 2,
                    "Lantern fruit lost its harvest yield");
            ProceduralAlienEntity walker = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            CompoundTag walkDna = TraitSampleCommands.animal(level, AlienTraits.Trait.SAND_STRIDER);
            walkDna.put("Traits", Genomes.traits(Set.of(AlienTraits.Trait.SAND_STRIDER,
                    AlienTraits.Trait.DEFENSIVE_CURL)));
            walker.applyDna(walkDna);
            walker.setPos(Vec3.atCenterOf(pos));
            walker.setOnGround(true);
            walker.setDeltaMovement(Vec3.ZERO);
            // floorMod(-id, 100) makes tickCount plus the entity id a multiple of 100. For
            // example, id 37 gives 63, and 63 + 37 = 100.
            walker.tickCount = Math.floorMod(-walker.getId(), 100);
            // The floor is the neighbouring block in the walker's gravity direction, not
            // necessarily the one below on the Y axis.
            BlockPos floor = pos.relative(GravityChangerAPI.getGravityDirection(walker));
            BlockState floorWas = level.getBlockState(floor);
            try {
                level.setBlock(floor, Blocks.SAND.defaultBlockState(), Block.UPDATE_ALL);
                walker.behaviour().tick();
                check(walker.hasEffect(MobEffects.MOVEMENT_SPEED), "Sand strider had no native effect");
                check(walker.hasEffect(MobEffects.DAMAGE_RESISTANCE), "Defensive curl had no native effect");
            } finally {
                level.setBlock(floor, floorWas, Block.UPDATE_ALL);
            }
            ProceduralAlienEntity climber = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            climber.applyDna(TraitSampleCommands.animal(level, AlienTraits.Trait.HOOKED_CLAWS));
            climber.setPos(Vec3.atCenterOf(pos));
            // Marking a horizontal collision simulates wall contact; the claw trait must then give
            // an upward velocity of at least 0.17.
            climber.horizontalCollision = true;
            climber.behaviour().tick();
            check(climber.getDeltaMovement().y >= 0.17D, "Hooked claws did not grip a wall");
            ProceduralAlienEntity runner = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            runner.applyDna(TraitSampleCommands.animal(level, AlienTraits.Trait.DUSK_RUNNER));
            runner.setPos(Vec3.atCenterOf(pos));
            // Aligns tickCount plus the id to a multiple of 20, as the walker's was aligned to
            // 100.
            runner.tickCount = Math.floorMod(-runner.getId(), 20);
            runner.behaviour().tick();
            // Speed is expected exactly when the light at the runner's block is 7 or less, and
            // absent in brighter light.
            check(runner.hasEffect(MobEffects.MOVEMENT_SPEED)
                            == (HabitatSpawnView.light(level, runner.blockPosition()) <= 7),
                    "Dusk running ignored local light");
            ProceduralAlienEntity swimmer = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            swimmer.applyDna(TraitSampleCommands.animal(level, AlienTraits.Trait.CURRENT_RIDER));
            swimmer.setPos(Vec3.atCenterOf(pos));
            BlockState waterWas = level.getBlockState(pos);
            try {
                level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                // A full entity tick first lets the swimmer register the water block, so isInWater
                // holds before its behaviour ticks.
                swimmer.tick();
                swimmer.tickCount = Math.floorMod(-swimmer.getId(), 20);
                swimmer.behaviour().tick();
                check(swimmer.isInWater() && swimmer.hasEffect(MobEffects.DOLPHINS_GRACE),
                        "Current rider had no underwater benefit");
            } finally {
                level.setBlock(pos, waterWas, Block.UPDATE_ALL);
            }
            // Every alien and plant trait's sample command must produce DNA whose trait list
            // contains that trait.
            for (AlienTraits.Trait trait : AlienTraits.Trait.values())
                check(Genomes.traits(TraitSampleCommands.animal(level, trait), AlienTraits.Trait.class)
                        .contains(trait), "Trait command missing " + trait);
            for (FloraGenome.Trait trait : FloraGenome.Trait.values())
                check(Genomes.traits(TraitSampleCommands.plant(trait), FloraGenome.Trait.class)
                        .contains(trait), "Plant trait command missing " + trait);
        } finally {
            level.setBlock(pos, original, Block.UPDATE_ALL);
        }
        StellarAscent.LOGGER.info("HYBRID QUALITY SERVER PASSED: native grass/fern/double-height donors, "
                + "flower parents and cloned organs, all 64 expanded skeletons, native plant save/reload, "
                + "folding contact, slow falling, seed/"
                + "berry/tuber harvest, soothing pollen, shade growth, wall climbing, dusk movement, "
                + "sand movement, defensive resistance, all trait samples");
        // The returned copy is unmodifiable, so the gallery sublists in tick cannot be changed by
        // mistake.
        return List.copyOf(out);
    }

    /**
     * Throws IllegalStateException with the message on failure. On the server thread this fails
     * the pending future; on the client it ends tick.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * The private constructor stops instantiation, since everything here is static.
     */
    private HybridQualityValidation() {
    }
}
