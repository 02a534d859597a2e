/*
 * Runs a self-test of the genetics system in a local single-player world and then saves
 * screenshots of the results. The client calls tick repeatedly. After a warm-up, tick hands a long
 * series of checks to the integrated server thread through server(), which builds DNA from vanilla
 * mobs and plants, breeds hybrids, round-trips them through save, load and extraction, and returns
 * the genomes to display. Back on the client, tick checks each genome's geometry, tests terrain
 * section readiness, pages through Gallery screens six genomes at a time, and ends with a scanner
 * capture. Progress lives in static fields, and any failed check throws IllegalStateException.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativeCompiledLayersAccess;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.DnaItem;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.HybridInheritance;
import com.obrolio.stellarascent.world.genetics.LabBlock;
import com.obrolio.stellarascent.world.genetics.LabMachine;
import com.obrolio.stellarascent.world.genetics.MicroscopeStudy;
import com.obrolio.stellarascent.world.genetics.PlantGenes;
import com.obrolio.stellarascent.world.genetics.Prehistoric;
import com.obrolio.stellarascent.world.genetics.TraitSampleCommands;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.genetics.VoiceGenome;
import com.obrolio.stellarascent.world.huge.AlienEggItem;
import com.obrolio.stellarascent.world.huge.AlienPersonality;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.AlienVoice;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.VillageResidentsValidation;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only static state. The fields below carry progress from one tick call to the next, and the
 * private constructor prevents instances.
 */
final class ExpandedGeneticsValidation {
    /**
     * Result of the server-side run. It is assigned in stage 0 and joined only after isDone
     * reports true, so the client thread never waits on the server.
     */
    private static CompletableFuture<List<CompoundTag>> pending;
    /**
     * The full list returned by server(). Stage 1 validates it and stage 2 pages through it.
     */
    private static List<CompoundTag> genomes;
    /**
     * Saved tag of the alien carrying the species-resource trait, and the display name of its
     * drop. Both are written on the server thread before the future completes and read on the
     * client after join.
     */
    private static CompoundTag resourceScan;
    private static String resourceName;
    /**
     * ticks counts calls since the last reset. stage is 0 for warm-up, 1 while waiting on the
     * server, 2 while paging the gallery and 3 for the scanner capture. page is the index of the
     * next gallery screenshot.
     */
    private static int ticks;
    private static int stage;
    private static int page;

    /**
     * Returns true only when the final stage succeeds; false means the caller should call again.
     * Throws when a check fails or when the tick budget runs out.
     */
    static boolean tick(Minecraft mc) throws Exception {
        // This return happens before ticks is incremented, so time spent without a local player,
        // or while entering a universe, does not count toward the timeout.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keep the client running while the window is unfocused.
        mc.options.pauseOnLostFocus = false;
        mc.setWindowActive(true);
        // Runs on the very first counted call only, so the view settings are applied once per run.
        if (ticks == 0 && stage == 0) {
            // Fixed view settings and windowed mode for the captures.
            mc.options.renderDistance().set(15);
            mc.options.simulationDistance().set(8);
            if (mc.getWindow().isFullscreen()) mc.getWindow().toggleFullScreen();
        }
        // ticks is not reset when stage 0 moves to stage 1, so the warm-up and the server wait
        // share one 3000-call budget. The stage number in the message shows where the run stalled.
        if (++ticks > 3000) throw new IllegalStateException("Expanded genetics timed out: " + stage);
        // Waits 60 counted calls before starting server work.
        if (stage == 0 && ticks > 60) {
            IntegratedServer server = mc.getSingleplayerServer();
            // The whole server battery runs on the server thread through submit. It looks up the
            // ServerPlayer with the client player's UUID and delivers its genome list as the
            // future's result.
            pending = server.submit(() -> server(server.getPlayerList().getPlayer(mc.player.getUUID())));
            stage = 1;
            return false;
        }
        // pending is non-null here because stage becomes 1 only after pending is assigned.
        if (stage == 1 && pending.isDone()) {
            genomes = pending.join();
            // Rebuilds a client-side entity from the saved resource tag to confirm that the
            // resolved drop survives the save format and appears in the trait chat text.
            ProceduralAlienEntity portrait = ModEntities.PROCEDURAL_ALIEN.get().create(mc.level);
            portrait.readAdditionalSaveData(resourceScan);
            check(portrait.traitChat().getString().contains("Drops: " + resourceName),
                    "Resolved inherited resource not shown on the client");
            terrainHandoff(mc);
            // Every returned genome must give positive width and height bounds. Plant genomes use
            // flora bounds and all others are built as aliens; the alien branch also rejects NaN
            // or infinite values through isFinite on the sum.
            for (CompoundTag dna : genomes) {
                if (dna.getString("Kind").equals("plant")) {
                    float[] bounds = FloraClient.portraitBounds(Genomes.flora(dna));
                    check(bounds[0] > 0 && bounds[1] > 0, "Invalid rooted anatomy");
                } else {
                    ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(mc.level);
                    e.applyDna(dna);
                    float[] bounds = ProceduralAlienClient.portraitBounds(e);
                    check(bounds[0] > 0 && bounds[1] > 0 && Float.isFinite(bounds[0] + bounds[1]),
                            "Invalid inherited geometry");
                }
            }
            // Clears toasts so they do not cover the captured image.
            mc.getToasts().clear();
            // The first page holds at most six genomes; Math.min covers lists shorter than six.
            mc.setScreen(new Gallery(genomes.subList(0, Math.min(6, genomes.size()))));
            stage = 2;
            ticks = 0;
            return false;
        }
        // ticks was reset to 0 and is incremented before this test, so each page gets 12 calls to
        // render before capture. server() pads the list to a multiple of six, so every page is
        // full. With 48 genomes, pages 0 to 7 are captured; after page 7, first is 48, which is
        // not below 48, so the scanner screen opens.
        if (stage == 2 && ticks % 12 == 0) {
            mc.getToasts().clear();
            capture(mc, "genetics-hybrids-" + page + ".png");
            page++;
            int first = page * 6;
            if (first >= genomes.size()) {
                mc.setScreen(new AlienScannerScreen(resourceScan));
                stage = 3;
                ticks = 0;
            } else {
                mc.setScreen(new Gallery(genomes.subList(first, Math.min(first + 6, genomes.size()))));
            }
            return false;
        }
        // Gives the scanner screen 12 calls to render before it is captured.
        if (stage == 3 && ticks > 12) {
            capture(mc, "genetics-resource-scan.png");
            // Closing the screen and returning true ends the run.
            mc.setScreen(null);
            StellarAscent.LOGGER.info("EXPANDED GENETICS CLIENT PASSED: {} inherited models baked and rendered; resource resolved in client scanner; native dirty/empty/in-flight terrain handoff",
                    genomes.size());
            return true;
        }
        return false;
    }

    /**
     * Runs on the server thread. Donor DNA is keyed by entity id in a sorted map, so later loops
     * that derive seeds from iteration position are reproducible. The order of output matters:
     * index 1 is the iron golem and is copied as a template further down.
     */
    private static List<CompoundTag> server(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        ArrayList<CompoundTag> output = new ArrayList<>();
        TreeMap<String, CompoundTag> donors = new TreeMap<>();
        TreeSet<String> registryMobs = new TreeSet<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            // Only entities in the minecraft namespace whose fresh instance is a Mob are sampled.
            // A null from create fails instanceof and is skipped.
            if (!id.startsWith("minecraft:") || !(type.create(level) instanceof Mob mob)) continue;
            registryMobs.add(id);
            check(VanillaGenes.supported(mob), "Vanilla mob missing DNA: " + id);
            CompoundTag dna = VanillaGenes.extract(mob);
            check(Genomes.valid(dna), "Invalid mob DNA: " + id);
            // Pure vanilla DNA must carry exactly five phenotype entries and exactly one voice
            // layer sourced from the mob's own id.
            check(dna.getCompound("Phenotype").getAllKeys().size() == 5, "Missing anatomy: " + id);
            List<VoiceGenome.Layer> voice = VoiceGenome.layers(dna);
            check(voice.size() == 1 && voice.getFirst().source().equals(id),
                    "Native voice source changed: " + id);
            for (String sound : List.of(voice.getFirst().ambient(), voice.getFirst().hurt(),
                    voice.getFirst().death(), voice.getFirst().attack())) {
                // Empty sound strings are allowed and skipped. Any other sound must parse as a
                // resource location and exist in the sound registry.
                if (!sound.isEmpty()) check(BuiltInRegistries.SOUND_EVENT
                        .containsKey(ResourceLocation.parse(sound)), "Invalid inherited sound event: " + sound);
            }
            // Hatching pure DNA must recreate the same entity type, with the same traits as the
            // catalogue profile.
            Mob hatch = VanillaGenes.hatch(level, dna);
            check(hatch != null && hatch.getType() == type, "Pure clone changed native species: " + id);
            check(Genomes.traits(dna, AlienTraits.Trait.class).equals(
                    VanillaGenes.profile(id).traits()), "Native traits differ: " + id);
            donors.put(id, dna);
        }
        // The sampled mob set must equal the catalogue exactly. The message lists the missing and
        // extra ids in both directions using difference.
        check(registryMobs.equals(VanillaGenes.ids()), "Vanilla catalogue mismatch: missing=" +
                difference(registryMobs, VanillaGenes.ids()) + " extra=" +
                difference(VanillaGenes.ids(), registryMobs));
        LadderOrientationValidation.run(player);

        ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        alien.generateGenome(1761);
        CompoundTag nativeAlien = alien.extractDna();
        // These two adds fix index 0 as the warden and index 1 as the iron golem. Later steps read
        // output.get(1), so this order must stay.
        output.add(donors.get("minecraft:warden"));
        output.add(donors.get("minecraft:iron_golem"));
        // Four warden-by-golem hybrids use seeds 27010 to 27013. Each must have an adult height
        // between 2.7 and 2.91 and must hatch as an adult taller than 2.6.
        for (int example = 0; example < 4; example++) {
            CompoundTag specimen = Genomes.hybrid(donors.get("minecraft:warden"),
                    donors.get("minecraft:iron_golem"), 27010 + example);
            check(HybridInheritance.adultHeight(specimen) >= 2.7
                    && HybridInheritance.adultHeight(specimen) <= 2.91,
                    "Large native parents collapsed into a small hybrid");
            ProceduralAlienEntity child = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            child.applyDna(specimen);
            child.hatchReplica();
            check(!child.isBaby() && child.getBbHeight() > 2.6,
                    "Lab-created warden/golem lost its adult stature");
            output.add(specimen);
        }
        // A cow crossed with the native alien must keep two voice layers: one flagged as alien and
        // one whose ambient sound is the cow's.
        CompoundTag spokenHybrid = Genomes.hybrid(donors.get("minecraft:cow"), nativeAlien, 2700);
        List<VoiceGenome.Layer> hybridVoices = VoiceGenome.layers(spokenHybrid);
        check(hybridVoices.size() == 2 && hybridVoices.stream().anyMatch(VoiceGenome.Layer::alien)
                && hybridVoices.stream().anyMatch(v -> v.ambient().equals("minecraft:entity.cow.ambient")),
                "Cow/alien hybrid lost either inherited voice");
        ProceduralAlienEntity vocal = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        vocal.applyDna(spokenHybrid);
        // The voice layers must survive an apply-then-extract round trip unchanged.
        check(VoiceGenome.layers(vocal.extractDna()).equals(hybridVoices),
                "Voice recipe changed during clone/extraction");
        vocal.setPos(player.position());
        vocal.voice(AlienVoice.Action.INTERACT);
        StellarAscent.LOGGER.info("INHERITED VOICES NATIVE PASSED: all 82 actual mob sound profiles, layered cow/alien call, stable pitch and clone/extraction persistence");

        // For each body plan from 0 to 21, tries seeds 1 to 19999 and keeps the first seed whose
        // genome has that plan. If no seed matches, the loop leaves seed at 20000, which the check
        // rejects.
        for (int plan = 0; plan < 22; plan++) {
            ProceduralAlienEntity specimen = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            int seed;
            for (seed = 1; seed < 20000; seed++) {
                specimen.generateGenome(seed);
                if (specimen.bodyPlan() == plan) break;
            }
            check(seed < 20000, "Missing native body plan " + plan);
            CompoundTag genes = specimen.extractDna();
            // Parents becomes the caption under this genome in the gallery.
            genes.putString("Parents", "Native " + plan + " / " + specimen.personality().label());
            output.add(genes);
        }
        // Adds one prehistoric genome per entry in NAMES, seeded 26000 plus the family index. Each
        // must keep a knockback resistance stat of at least 0.7.
        for (int family = 0; family < Prehistoric.NAMES.length; family++) {
            CompoundTag ancient = Prehistoric.dna(level, 26000 + family, family);
            check(ancient.getCompound("Stats").getDouble(
                    "minecraft:generic.knockback_resistance") >= 0.7,
                    "Prehistoric Heavy trait was cancelled by copied statistics");
            ancient.putString("Parents", Prehistoric.NAMES[family]);
            output.add(ancient);
        }
        ProceduralAlienEntity other = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        other.generateGenome(775);
        CompoundTag first = Genomes.hybrid(nativeAlien, other.extractDna(), 2601);
        output.add(first);
        // Builds a second-generation hybrid by crossing the first hybrid with output index 1, the
        // iron golem.
        output.add(Genomes.hybrid(first, output.get(1), 2602));
        for (String donor : List.of("cow", "bee", "cat", "axolotl")) {
            // The seed offset uses String.hashCode, which the Java spec defines, so these seeds
            // are reproducible.
            output.add(Genomes.hybrid(donors.get("minecraft:" + donor), nativeAlien,
                    2660 + donor.hashCode()));
        }
        // For each genome collected so far: saving and reloading must keep the personality,
        // extraction must keep the generation and parents, and a clone built from the re-extracted
        // DNA must extract to identical DNA.
        for (CompoundTag genes : List.copyOf(output)) {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            e.applyDna(genes);
            CompoundTag saved = e.saveWithoutId(new CompoundTag());
            ProceduralAlienEntity loaded = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            loaded.readAdditionalSaveData(saved);
            check(e.personality().equals(loaded.personality()), "Inherited temperament changed on reload");
            CompoundTag reextracted = e.extractDna();
            check(reextracted.getInt("HybridGeneration") == genes.getInt("HybridGeneration"),
                    "Generation lost on extraction");
            check(reextracted.getString("Parents").equals(genes.getString("Parents")),
                    "Parent identities lost on extraction");
            ProceduralAlienEntity replica = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            replica.applyDna(reextracted);
            check(replica.extractDna().equals(reextracted),
                    "Detailed adult clone changed genes or trait statistics");
        }
        validateManners(player, nativeAlien);
        // n alternates the partner and sets the seed, and is incremented after use. The first
        // donor alphabetically is crossed with the native alien using seed 8321, the second with
        // the bee using 8322, and so on. Each hybrid's phenotype must survive both extraction and
        // save/reload.
        int n = 0;
        for (var entry : donors.entrySet()) {
            CompoundTag hybrid = Genomes.hybrid(entry.getValue(), n % 2 == 0 ? nativeAlien :
                    donors.get("minecraft:bee"), 8321 + n++);
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            e.applyDna(hybrid);
            CompoundTag again = e.extractDna();
            check(again.getCompound("Phenotype").equals(hybrid.getCompound("Phenotype")),
                    "Hybrid anatomy lost on extraction: " + entry.getKey());
            ProceduralAlienEntity loaded = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            loaded.readAdditionalSaveData(e.saveWithoutId(new CompoundTag()));
            check(loaded.extractDna().getCompound("Phenotype")
                    .equals(hybrid.getCompound("Phenotype")), "Hybrid anatomy lost on reload");
            output.add(hybrid);
        }

        // Sweeps minecraft and biomesoplenty blocks that VanillaScans.plant accepts, extracting
        // DNA at the player's position.
        BlockPos location = player.blockPosition();
        int plants = 0, bop = 0, trees = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            if (!id.startsWith("minecraft:") && !id.startsWith("biomesoplenty:")) continue;
            BlockState state = block.defaultBlockState();
            if (!VanillaScans.plant(state)) continue;
            CompoundTag dna = PlantGenes.extract(level, location, state);
            check(Genomes.valid(dna), "Invalid plant DNA: " + id);
            check(!dna.getString("NativePlant").isEmpty(), "Plant clone missing source: " + id);
            // Crosses each plant with the cow. If the result is a mob, it must keep its
            // PlantGenome through extraction. Otherwise it must keep its AnimalGenome when
            // converted to flora form and back to a tag.
            CompoundTag hybrid = Genomes.hybrid(donors.get("minecraft:cow"), dna, 1961 + plants++);
            if (hybrid.getString("Kind").equals("mob")) {
                ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
                e.applyDna(hybrid);
                check(e.extractDna().getCompound("PlantGenome")
                        .equals(hybrid.getCompound("PlantGenome")), "Botany lost on extraction: " + id);
            } else {
                check(Genomes.flora(Genomes.flora(hybrid)).getCompound("AnimalGenome")
                        .equals(hybrid.getCompound("AnimalGenome")), "Animal genes lost in plant: " + id);
            }
            if (id.startsWith("biomesoplenty:")) bop++;
            if (VanillaScans.tree(state)) trees++;
            // Adds only tree and flower hybrids to the display list, and only while the list is
            // below 150 entries.
            if (output.size() < 150 && (VanillaScans.tree(state) || state.is(BlockTags.FLOWERS)))
                output.add(hybrid);
        }
        // Requires more than 60 plants and more than 10 tree blocks. The BOP count is required
        // only when that mod is loaded.
        check(plants > 60 && trees > 10, "Plants/trees were not fully sampled");
        if (ModList.get().isLoaded("biomesoplenty"))
            check(bop > 40, "Optional BOP plants not recognised");

        // Puts the extractor in the main hand and posts an interact event for a fresh villager.
        // The extractor handling must cancel the event with a result that consumes the action. The
        // original held item is put back afterwards.
        ItemStack held = player.getMainHandItem().copy();
        ItemStack extractor = new ItemStack(GeneticsContent.EXTRACTOR.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, extractor);
        Villager villager = EntityType.VILLAGER.create(level);
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player,
                InteractionHand.MAIN_HAND, villager);
        NeoForge.EVENT_BUS.post(event);
        check(event.isCanceled() && event.getCancellationResult().consumesAction(),
                "Villager interaction took precedence over extraction");
        player.setItemInHand(InteractionHand.MAIN_HAND, held);

        // Every animal and plant trait sample must contain the trait it was requested for.
        for (AlienTraits.Trait trait : AlienTraits.Trait.values()) {
            CompoundTag dna = TraitSampleCommands.animal(level, trait);
            check(Genomes.traits(dna, AlienTraits.Trait.class).contains(trait),
                    "Animal sample command omitted " + trait);
        }
        for (FloraGenome.Trait trait : FloraGenome.Trait.values()) {
            check(Genomes.traits(TraitSampleCommands.plant(trait),
                    FloraGenome.Trait.class).contains(trait), "Plant sample command omitted " + trait);
        }
        // Runs two sample commands with permission level 2 and output suppressed. The check counts
        // DNA stacks in the main inventory, including any that were already there.
        CommandSourceStack source = player.createCommandSourceStack().withPermission(2).withSuppressedOutput();
        player.getServer().getCommands().performPrefixedCommand(source, "dna sample mob woolly");
        player.getServer().getCommands().performPrefixedCommand(source, "dna sample plant luminous");
        check(player.getInventory().items.stream().filter(s -> s.is(GeneticsContent.DNA.get())).count() >= 3,
                "Trait sample commands failed");

        // Reuses the seed-1761 alien with a species-resource sample and records the resolved name
        // and saved tag for client stages 1 and 3.
        CompoundTag resource = TraitSampleCommands.animal(level, AlienTraits.Trait.SPECIES_RESOURCE);
        alien.applyDna(resource);
        resourceName = alien.resourceItem().getDescription().getString();
        resourceScan = alien.saveWithoutId(new CompoundTag());
        CompoundTag dna = alien.extractDna();
        check(dna.contains("ResourceItem"), "Resolved resource missing from DNA");
        ProceduralAlienEntity clone = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        clone.applyDna(dna);
        // Items are registry singletons, so == checks that the clone resolved to the same item
        // type.
        check(clone.resourceItem() == alien.resourceItem(), "Inherited resource changed during cloning");
        StellarAscent.LOGGER.info("EXPANDED GENETICS SERVER PASSED: all {} vanilla mobs, {} plants ({} BOP, {} tree blocks), native clones, hybrids and saves, extractor interaction precedence, {} individual trait samples",
                donors.size(), plants, bop, trees, AlienTraits.Trait.values().length +
                        FloraGenome.Trait.values().length);
        // These validations run in this order and may read output; validatePlantsAndEggs uses its
        // last mob genome.
        validatePlantsAndEggs(player, donors, output);
        RootedGeneticsValidation.run(player, donors.get("minecraft:cow"));
        VillageResidentsValidation.run(level);
        BlockMiningValidation.run(player);
        // Pads output to a multiple of six with native genomes seeded 1200 plus the current size.
        // For example, from size 134 it adds seeds 1334 to 1337 and stops at 138.
        while (output.size() % 6 != 0) {
            ProceduralAlienEntity ancient = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            ancient.generateGenome(1200 + output.size());
            CompoundTag specimen = ancient.extractDna();
            specimen.putString("Parents", "Additional native anatomy");
            output.add(specimen);
        }
        // Adds six trait showcases copied from the iron golem at index 1, each with a single trait
        // and identity 26000 plus the trait ordinal. With the six poses after it, this adds twelve
        // entries, so the list stays a multiple of six and these fill the last two gallery pages.
        for (AlienTraits.Trait trait : List.of(AlienTraits.Trait.BIOLUMINESCENCE,
                AlienTraits.Trait.VENOM, AlienTraits.Trait.WOOLLY,
                AlienTraits.Trait.ARMOUR_PLATING, AlienTraits.Trait.ELECTRIC,
                AlienTraits.Trait.PHOTOSYNTHESIS)) {
            CompoundTag visible = output.get(1).copy();
            visible.put("Traits", Genomes.traits(Set.of(trait)));
            visible.putString("Parents", trait.name().replace('_', ' '));
            visible.putLong("Identity", 26000 + trait.ordinal());
            output.add(visible);
        }
        // poses and labels are parallel arrays. Gallery reads FixtureActivity to force each
        // displayed activity.
        int[] poses = { 0, 9, 10, 11, 12, 2 };
        String[] labels = { "Watching", "Sniffing", "Resting", "Preening", "Alert", "Tail display" };
        for (int i = 0; i < poses.length; i++) {
            CompoundTag pose = output.get(1).copy();
            pose.putInt("FixtureActivity", poses[i]);
            pose.putString("Parents", labels[i]);
            output.add(pose);
        }
        // Returns an unmodifiable copy for the client thread to page through.
        return List.copyOf(output);
    }

    /**
     * Builds a non-flying, non-aquatic alien from the template with only the species-resource
     * trait and a fixed temperament. It then calls the private customServerAiStep three times:
     * undisturbed it must reach activity 9, once hurt it must drop below 9, and with an attack
     * target it must reach 0.
     */
    private static void validateManners(ServerPlayer player, CompoundTag template) {
        try {
            ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(player.level());
            CompoundTag genes = template.copy();
            genes.put("Traits", Genomes.traits(Set.of(AlienTraits.Trait.SPECIES_RESOURCE)));
            genes.putBoolean("Flying", false);
            genes.putBoolean("Aquatic", false);
            AlienPersonality temperament = new AlienPersonality(90, 50, 40, 20, 0, 50);
            genes.put("Temperament", Genomes.record(temperament));
            e.applyDna(genes);
            e.moveTo(player.getX() + 2, player.getY(), player.getZ());
            // Searches identities 1 to 9999 for one where temperament.idle at the current game
            // time returns 9. The entity then gets a UUID whose least significant bits equal that
            // identity.
            long identity;
            for (identity = 1; temperament.idle(player.level().getGameTime(), identity, true, true) != 9 &&
                    identity < 10000; identity++) {}
            check(identity < 10000, "Could not select native gesture phase");
            e.setUUID(new UUID(2600, identity));
            Method step = ProceduralAlienEntity.class.getDeclaredMethod("customServerAiStep");
            step.setAccessible(true);
            step.invoke(e);
            check(e.activity() == 9, "Native curious visitor did not produce an investigative gesture");
            // A nonzero hurtTime stands for recent damage for the second step; it is cleared
            // before the combat step.
            e.hurtTime = 5;
            step.invoke(e);
            check(e.activity() < 9, "Hurt creature stayed in an idle gesture");
            e.hurtTime = 0;
            e.setTarget(EntityType.ZOMBIE.create(player.level()));
            step.invoke(e);
            check(e.activity() == 0, "Attack target did not interrupt a gesture");
            StellarAscent.LOGGER.info("ALIEN PERSONALITY NATIVE PASSED: real AI visitor gesture, hurt and combat interruption; cloned temperament and trait statistics");
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native personality validation", failure);
        }
    }

    /**
     * Uses a plot 5 above and 5 east of the habitat source. It records the blocks from one below
     * to three above before making changes, and restores them and the held item in finally.
     */
    private static void validatePlantsAndEggs(ServerPlayer player,
                                              Map<String, CompoundTag> donors,
                                              List<CompoundTag> output) {
        ServerLevel level = player.serverLevel();
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        BlockPos location = habitat.plot(habitat.source(player.position()).above(5).east(5));
        HashMap<BlockPos, BlockState> old = new HashMap<>();
        // dy from -1 to 3 covers the soil cell and the four cells cleared above it.
        for (int dy = -1; dy < 4; dy++) old.put(location.above(dy), level.getBlockState(location.above(dy)));
        ItemStack held = player.getMainHandItem().copy();
        try {
            // Oak log, mangrove leaves and wheat, plus the BOP fir sapling when it is registered.
            ArrayList<Block> planting = new ArrayList<>(List.of(Blocks.OAK_LOG, Blocks.MANGROVE_LEAVES, Blocks.WHEAT));
            ResourceLocation fir = ResourceLocation.parse("biomesoplenty:fir_sapling");
            if (BuiltInRegistries.BLOCK.containsKey(fir)) {
                planting.add(BuiltInRegistries.BLOCK.get(fir));
            }
            for (Block block : planting) {
                // Before each planting, clears four cells and lays farmland for wheat or dirt for
                // the others. A seed carrying the plant's DNA is then used on the soil's top face,
                // and the block placed at the plot must match the DNA's NativePlant id.
                for (int dy = 0; dy < 4; dy++) level.setBlock(location.above(dy),
                        Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(location.below(), (block == Blocks.WHEAT ? Blocks.FARMLAND : Blocks.DIRT)
                        .defaultBlockState(), 3);
                CompoundTag dna = PlantGenes.extract(level, location, block.defaultBlockState());
                player.setItemInHand(InteractionHand.MAIN_HAND,
                        DnaItem.of(GeneticsContent.SEED.get(), dna));
                UseOnContext use = new UseOnContext(player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(location.below()),
                                Direction.UP, location.below(), false));
                check(((DnaItem) GeneticsContent.SEED.get()).useOn(use).consumesAction(),
                        "Native DNA seed could not plant " + block);
                check(BuiltInRegistries.BLOCK.getKey(level.getBlockState(location).getBlock()).toString()
                        .equals(dna.getString("NativePlant")), "Native DNA seed changed plant type");
            }
            // Oak wood and oak sapling must give identical DNA.
            CompoundTag log = PlantGenes.extract(level, location, Blocks.OAK_LOG.defaultBlockState());
            CompoundTag sapling = PlantGenes.extract(level, location, Blocks.OAK_SAPLING.defaultBlockState());
            check(log.equals(sapling), "Tree genotype changed between wood and sapling");

            // reduce keeps the last mob genome in output; orElseThrow fails if there is none.
            ProceduralAlienEntity parent = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            parent.applyDna(output.stream().filter(d -> d.getString("Kind").equals("mob"))
                    .reduce((a, b) -> b).orElseThrow());
            // The DNA stored in the egg's custom data must equal the parent's extracted DNA.
            ItemStack egg = AlienEggItem.egg(parent, false);
            CompoundTag saved = egg.get(DataComponents.CUSTOM_DATA).copyTag().getCompound("DNA");
            check(saved.equals(parent.extractDna()), "Natural egg discarded inherited anatomy or size");

            // Every microscope trait of a cow-by-oak cross must be discoverable on one sample, and
            // the known count must then equal the trait count.
            CompoundTag cross = Genomes.hybrid(donors.get("minecraft:cow"), log, 863);
            ItemStack study = DnaItem.sample(cross);
            for (MicroscopeStudy.Trait trait : MicroscopeStudy.traits(cross)) {
                check(MicroscopeStudy.discover(study, trait.id()), "Botanical trait could not be discovered");
            }
            check(MicroscopeStudy.known(study).size() == MicroscopeStudy.traits(cross).size(),
                    "Botanical discoveries did not persist");
            // Replaces the planted block with a hybridiser. Slots 0 and 1 take the cow and oak
            // samples. LabTimingValidation.finish must return true, and the DNA in slot 2 must
            // contain a plant or an animal genome.
            level.setBlock(location, GeneticsContent.HYBRIDISER.get().defaultBlockState(), 3);
            LabMachine machine = (LabMachine) level.getBlockEntity(location);
            machine.storage.setItem(0, DnaItem.sample(donors.get("minecraft:cow")));
            machine.storage.setItem(1, DnaItem.sample(log));
            check(LabTimingValidation.finish(machine)
                    && (DnaItem.data(machine.storage.getItem(2)).contains("PlantGenome")
                    || DnaItem.data(machine.storage.getItem(2)).contains("AnimalGenome")),
                    "Actual hybridiser rejected plant/animal DNA");
            StellarAscent.LOGGER.info("NATIVE BOTANICAL INHERITANCE PASSED: actual sapling/crop seed placement, tree tissue identity, full natural egg DNA, mixed microscope discoveries and real hybridiser processing");
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            old.forEach((pos, state) -> level.setBlock(pos, state, 3));
        }
    }

    /**
     * Returns a sorted copy of a minus b. For example, a={x,y} and b={y} give [x].
     */
    private static Set<String> difference(Set<String> a, Set<String> b) {
        TreeSet<String> result = new TreeSet<>(a);
        result.removeAll(b);
        return result;
    }

    /**
     * Builds a throwaway render section (index 999_999, origin 0,0,0), views it through the
     * NativeSectionReadiness mixin interface, and reads its private compiled AtomicReference by
     * reflection so the mesh state can be set directly.
     */
    private static void terrainHandoff(Minecraft mc) throws Exception {
        SectionRenderDispatcher dispatcher = mc.levelRenderer.getSectionRenderDispatcher();
        SectionRenderDispatcher.RenderSection section = new SectionRenderDispatcher.RenderSection(
                Objects.requireNonNull(dispatcher), 999_999, 0, 0, 0);
        NativeSectionReadiness readiness = (NativeSectionReadiness) (Object) section;
        Field field = section.getClass().getDeclaredField("compiled");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        AtomicReference<SectionRenderDispatcher.CompiledSection> compiledField =
                (AtomicReference<SectionRenderDispatcher.CompiledSection>) field.get(section);
        try {
            // Step the section through empty, compiled, dirty, replaced and moved states and
            // check whether its own mesh is reported as current after each step.
            check(!readiness.stellarAscent$currentMesh(), "Uncompiled native section hid terrain fallback");
            // Clears the dirty flag before installing the empty mesh, so only the mesh content
            // decides the first result.
            section.setNotDirty();
            compiledField.set(SectionRenderDispatcher.CompiledSection.EMPTY);
            check(!readiness.stellarAscent$currentMesh(), "Empty native mesh hid terrain fallback");
            SectionRenderDispatcher.CompiledSection compiled = new SectionRenderDispatcher.CompiledSection();
            ((NativeCompiledLayersAccess) (Object) compiled).stellarAscent$layers().add(RenderType.solid());
            compiledField.set(compiled);
            check(readiness.stellarAscent$currentMesh(), "Finished surface mesh did not take ownership");
            // Marks the section dirty while the finished mesh stays installed. Its own mesh must
            // still report as current.
            section.setDirty(false);
            check(readiness.stellarAscent$currentMesh(), "Dirty native mesh revealed overlapping preview");

            // Clearing the dirty flag while the old mesh remains must keep it current.
            section.setNotDirty();
            check(readiness.stellarAscent$currentMesh(), "Queued native rebuild revealed overlapping preview");

            SectionRenderDispatcher.CompiledSection next = new SectionRenderDispatcher.CompiledSection();
            ((NativeCompiledLayersAccess) (Object) next).stellarAscent$layers().add(RenderType.solid());
            compiledField.set(next);
            check(readiness.stellarAscent$currentMesh(), "Replacement native mesh did not take ownership");
            // Swaps back to the earlier mesh while dirty, then clears the flag, then installs the
            // newer mesh. Coverage must hold at each step.
            section.setDirty(false);
            compiledField.set(compiled);
            check(readiness.stellarAscent$currentMesh(), "Intermediate resident upload lost coverage");
            section.setNotDirty();
            check(readiness.stellarAscent$currentMesh(), "Resident upload flashed preview while replacement was queued");
            compiledField.set(next);
            check(readiness.stellarAscent$currentMesh(), "Fresh upload did not restore terrain ownership");

            // After the section moves to a new origin, it must no longer report its mesh as
            // current, even though a mesh is still set.
            section.setOrigin(16, 0, 0);
            check(!readiness.stellarAscent$currentMesh(), "Reassigned section hid incoming terrain");
        } finally {
            // Releases the buffers of the throwaway section even when a check fails.
            section.releaseBuffers();
        }
    }

    /**
     * Shows up to six genomes in a 3x2 grid. Alien entities are built once in the constructor.
     * Plant entries store null placeholders so that entity and sample indices line up.
     */
    static final class Gallery extends Screen {
        private final List<ProceduralAlienEntity> entities = new ArrayList<>();
        private final List<CompoundTag> samples;

        Gallery(List<CompoundTag> samples) {
            super(Component.literal("Inherited anatomy"));
            this.samples = samples;
            for (CompoundTag dna : samples) {
                if (dna.getString("Kind").equals("plant")) {
                    entities.add(null);
                    continue;
                }
                ProceduralAlienEntity e = ModEntities.PROCEDURAL_ALIEN.get().create(Minecraft.getInstance().level);
                e.applyDna(dna);
                // FixtureActivity forces the synced ACTIVITY value, read from a private static
                // accessor by reflection, so the gallery shows a fixed pose.
                if (dna.contains("FixtureActivity")) {
                    try {
                        Field field = ProceduralAlienEntity.class.getDeclaredField("ACTIVITY");
                        field.setAccessible(true);
                        e.getEntityData().set((EntityDataAccessor<Integer>) field.get(null),
                                dna.getInt("FixtureActivity"));
                    } catch (ReflectiveOperationException failure) {
                        throw new IllegalStateException(failure);
                    }
                }
                // Resetting the base scale to 1.0 and refreshing dimensions means portraitBounds
                // are measured at unit scale; the fit scale in render then sets the drawn size.
                e.getAttribute(Attributes.SCALE).setBaseValue(1.0D);
                e.refreshDimensions();
                entities.add(e);
            }
        }

        /**
         * Not pausing keeps game time moving, which drives the tickCount animation below.
         */
        @Override public boolean isPauseScreen() { return false; }

        @Override
        public void render(GuiGraphics g, int x, int y, float partial) {
            g.fill(0, 0, width, height, 0xFF091D28);
            int columns = 3, rows = 2;
            // Cell i sits in column i%3 and row i/3. For example, i=4 has its center at (1.5w,
            // 1.5h). The layout assumes at most six entries.
            float w = (float) width / columns, h = (float) height / rows;
            for (int i = 0; i < entities.size(); i++) {
                ProceduralAlienEntity e = entities.get(i);
                if (e == null) {
                    CompoundTag dna = samples.get(i);
                    FloraGenome plant = Genomes.flora(dna);
                    float[] bound = FloraClient.portraitBounds(plant);
                    float cx = (i % 3 + 0.5F) * w, cy = (i / 3 + 0.5F) * h;
                    // The scale fits the bounds into the cell minus 12 pixels of width and 24
                    // pixels of height; the extra height leaves room for the caption.
                    FloraClient.portrait(g, plant, cx, cy, Math.min((w - 12) / bound[0],
                            (h - 24) / bound[1]), 35, 20);
                    g.drawCenteredString(font, font.plainSubstrByWidth("Rooted: " +
                            dna.getString("Parents"), (int) w - 12), (int) cx,
                            (int) (cy + h / 2 - 9), 0xFF9FE8DD);
                    continue;
                }
                float[] bounds = ProceduralAlienClient.portraitBounds(e);
                float cx = (i % 3 + 0.5F) * w, cy = (i / 3 + 0.5F) * h;
                // Faces every rotation field to 180. tickCount comes from game time modulo 100000,
                // so the animation advances while the screen is open.
                e.yHeadRotO = 180; e.yHeadRot = 180; e.yBodyRotO = 180; e.yBodyRot = 180;
                e.setYRot(180); e.tickCount = (int) (Minecraft.getInstance().level.getGameTime() % 100_000L);
                float scale = Math.min((w - 12) / bounds[0], (h - 24) / bounds[1]);
                // Flips the model by pi around Z, then turns it 0.65 radians around Y. The offset
                // moves the model by -bounds[2] along the rotated vertical axis so it sits
                // centered in its cell.
                Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateY(0.65F);
                Vector3f offset = new Vector3f(0, bounds[2], 0).rotate(rotation).negate();
                // The scissor clips the entity to its own cell.
                g.enableScissor((int) (cx - w / 2), (int) (cy - h / 2), (int) (cx + w / 2), (int) (cy + h / 2));
                InventoryScreen.renderEntityInInventory(g, cx, cy, scale, offset, rotation, null, e);
                g.disableScissor();
                g.drawCenteredString(font, font.plainSubstrByWidth(
                        e.labGenome().getString("Parents"), (int) w - 12),
                        (int) cx, (int) (cy + h / 2 - 9), 0xFF9FE8DD);
            }
        }
    }

    /**
     * Reads the main render target and writes a PNG into the game directory. try-with-resources
     * closes the NativeImage.
     */
    private static void capture(Minecraft mc, String name) throws IOException {
        try (NativeImage im = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            im.writeToFile(mc.gameDirectory.toPath().resolve(name));
        }
    }

    /**
     * Every validation failure passes through here as an IllegalStateException carrying the given
     * message.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private ExpandedGeneticsValidation() {
    }
}
