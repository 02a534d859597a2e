/*
 * Drives a multi-stage fixture across client ticks. After a warm-up, it runs samples on the
 * integrated server thread, which builds the new animal and plant specimens, round-trips them
 * through save data, checks their live trait effects in the world and returns their DNA tags. The
 * client then checks portrait bounds and native part joints for every tag. It pages through the
 * tags six at a time in a gallery screen and saves one screenshot per page. The static counters
 * and the future carry progress between calls, and any failed check throws IllegalStateException,
 * which ends the run.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraCommands;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.genetics.Genomes;
import com.obrolio.stellarascent.world.genetics.VanillaGenes;
import com.obrolio.stellarascent.world.huge.AlienMorphology;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.huge.ProceduralLife;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Shared GPU, persistence, habitat and genetic proof used by the full fixture run. */
final class WildsExpansionValidation {
    /**
     * Progress shared across calls: ticks counts eligible calls toward the timeout and is reset
     * once when the gallery starts; stage is 0 before sampling, 1 while awaiting the server and 2
     * while capturing pages; page counts saved screenshots.
     */
    private static int ticks, stage, page;
    /**
     * Server-side result of samples, set in stage 0 and joined in stage 1.
     */
    private static CompletableFuture<java.util.List<net.minecraft.nbt.CompoundTag>> pending;
    /**
     * Tags in build order: 16 animals, 16 plants, 6 inherited-organ hybrids and 4 living hybrids,
     * 42 in all.
     */
    private static java.util.List<net.minecraft.nbt.CompoundTag> specimens;

    /**
     * Returns true only after the last gallery page is saved; calls made while no local world is
     * ready return false without counting toward the timeout.
     */
    static boolean tick(Minecraft mc) throws Exception {
        if (mc.player == null || mc.level == null || !ClientHugeWorld.local()
                || ClientUniverse.entering()) return false;
        // Stops the game pausing when the window loses focus, so the fixture keeps advancing
        // unattended.
        mc.options.pauseOnLostFocus = false;
        mc.getToasts().clear();
        // Stages 0 and 1 share one budget of 1800 eligible calls, and stage 2 gets a fresh one
        // because ticks is reset on entry.
        if (++ticks > 1800) throw new IllegalStateException("Wilds expansion fixture timeout");

        if (stage == 0 && ticks > 60) {
            // Only the UUID crosses threads; the lambda looks up the server's own ServerPlayer, so
            // all world changes in samples happen on the server thread.
            var uuid = mc.player.getUUID();
            pending = mc.getSingleplayerServer().submit(
                    () -> samples(mc.getSingleplayerServer().getPlayerList().getPlayer(uuid)));
            stage = 1;
        }
        // Polling isDone keeps the client from blocking; join rethrows a failed server check
        // wrapped in CompletionException, which then leaves tick.
        if (stage == 1 && pending.isDone()) {
            specimens = pending.join();
            int joints = 0;
            // Check portrait bounds for every specimen and native part joints for every animal.
            for (var dna : specimens) if (dna.getString("Kind").equals("plant")) {
                var g = Genomes.flora(dna);
                float[] bounds = FloraClient.portraitBounds(g);
                // The sum of two floats is finite only if both are, so one test covers both
                // bounds.
                check(Float.isFinite(bounds[0] + bounds[1])
                        && bounds[0] > 0 && bounds[1] > 0, "invalid plant bounds");
            } else {
                // Each animal is rebuilt as a fresh client-side entity from its DNA only to
                // measure it; it is not added to the level.
                var alien = ModEntities.PROCEDURAL_ALIEN.get().create(mc.level);
                alien.applyDna(dna);
                float[] bounds = ProceduralAlienClient.portraitBounds(alien);
                check(Float.isFinite(bounds[0] + bounds[1]) && bounds[0] > 0 && bounds[1] > 0,
                        "invalid alien bounds");
                var nativeParts = NativeHybridParts.build(alien);
                // Animals with no native part set skip both the joint count and the organ check.
                if (nativeParts != null) {
                    joints += nativeParts.validateConnections(alien);
                    // The prefix matches the Parents label written for the six horse/chicken
                    // hybrids, so only those must show the wilds feature.
                    if (dna.getString("Parents").startsWith("Inherited organ:"))
                        check(nativeParts.hasFeature("wilds"), "native donor lost inherited organ");
                }
            }
            StellarAscent.LOGGER.info("WILDS INHERITED ANATOMY PASSED: {} native joint/organ poses; all new models have finite portrait bounds", joints);
            mc.getToasts().clear();
            // Shows page 0 (tags 0 to 5) now; stage 2 captures it on its first save, 24 calls
            // after ticks is reset.
            mc.setScreen(new ExpandedGeneticsValidation.Gallery(specimens.subList(0, 6)));
            stage = 2;
            ticks = 0;
            return false;
        }
        // Every 24th call saves the current page and advances: with 42 tags, pages 0 to 6 are
        // saved, and the run ends when page reaches 7 because 7 * 6 = 42.
        if (stage == 2 && ticks % 24 == 0) {
            mc.getToasts().clear();
            try (NativeImage shot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                shot.writeToFile(mc.gameDirectory.toPath().resolve("wilds038-gallery-" + page + ".png"));
            }
            if (++page * 6 >= specimens.size()) {
                mc.setScreen(null);
                StellarAscent.LOGGER.info("WILDS GPU GALLERIES PASSED: {} specimens, {} rendered pages, sixteen new animals and sixteen new plants plus inherited organs",
                        specimens.size(), page);
                return true;
            }
            // Math.min clamps the final page when the count is not a multiple of six; 40 tags
            // would end the last page at index 40.
            mc.setScreen(new ExpandedGeneticsValidation.Gallery(specimens.subList(
                    page * 6, Math.min(specimens.size(), page * 6 + 6))));
        }
        return false;
    }

    /**
     * Runs on the server thread, restores the blocks it changes in finally blocks, and builds the
     * list in a fixed order that later steps index into.
     */
    private static java.util.List<net.minecraft.nbt.CompoundTag> samples(ServerPlayer player) {
        var level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        var out = new ArrayList<net.minecraft.nbt.CompoundTag>();
        // Sixteen animals with seeds 38_800 to 38_815, each of which must land on body plan 70 + n
        // with that plan's aquatic and flying niche.
        for (int n = 0; n < 16; n++) {
            var e = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            e.generateGenome(AlienMorphology.wildsSeed(38_800 + n, n));
            check(e.bodyPlan() == 70 + n, "missing new skeleton");
            check(e.aquatic() == AlienMorphology.wildsAquatic(70 + n)
                    && e.flying() == AlienMorphology.wildsFlying(70 + n), "wrong locomotion niche");
            var dna = e.extractDna();
            dna.putString("Parents", AlienMorphology.PLAN_NAMES[70 + n]);
            out.add(dna);
            // A second entity loaded from the first one's save data must keep the same body plan
            // and trait set, proving the new fauna persist.
            var clone = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            clone.readAdditionalSaveData(e.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
            check(clone.bodyPlan() == e.bodyPlan()
                    && clone.behaviour().traits().equals(e.behaviour().traits()),
                    "new fauna changed on reload");
        }
        var habitat = com.obrolio.stellarascent.world.huge.HugeWorldRuntime.habitat(player);
        // The flora fixture sits six blocks above and east of the habitat source; its original
        // state is restored even if a check throws.
        var pos = habitat.plot(habitat.source(player.position()).above(6).east(6));
        var original = level.getBlockState(pos);
        try {
            level.setBlock(pos, ModBlocks.FLORA.get().defaultBlockState()
                    .setValue(com.obrolio.stellarascent.world.flora.FloraBlock.AGE, 3), 3);
            var be = (FloraBlockEntity) level.getBlockEntity(pos);
            // Forms 68 to 83 are taken by ordinal with seeds 38_868 to 38_883; one block entity is
            // reinitialised per form, and a clone loaded from its saved tag must hold the same
            // genome.
            for (int n = 68; n < 84; n++) {
                var g = FloraCommands.example(
                        com.obrolio.stellarascent.world.flora.FloraGenome.Form.values()[n],
                        38_800 + n);
                var dna = Genomes.flora(g);
                dna.putString("Parents", g.form().name().toLowerCase().replace('_', ' '));
                out.add(dna);
                be.initialize(g, "Expansion fixture");
                var clone = new FloraBlockEntity(pos, be.getBlockState());
                clone.loadWithComponents(be.saveWithoutMetadata(level.registryAccess()),
                        level.registryAccess());
                check(g.equals(clone.genome()), "new flora changed on block reload");
                check(FloraItems.genome(FloraItems.specimen(g)).equals(g), "new cutting lost recipe");
            }
            // Pollen/cushion contact, starchy hunger and mineral/oil/spore yields.
            var dna = Genomes.flora(
                    FloraCommands.example(com.obrolio.stellarascent.world.flora.FloraGenome.Form.MONSTERA, 31));
            // The traits tag is replaced wholesale, so the effect fixture holds exactly these
            // seven traits.
            dna.put("Traits", Genomes.traits(EnumSet.of(
                    com.obrolio.stellarascent.world.flora.FloraGenome.Trait.POLLEN_FEAST,
                    com.obrolio.stellarascent.world.flora.FloraGenome.Trait.CUSHION_STEMS,
                    com.obrolio.stellarascent.world.flora.FloraGenome.Trait.MINERAL_NODULES,
                    com.obrolio.stellarascent.world.flora.FloraGenome.Trait.AROMATIC_OIL,
                    com.obrolio.stellarascent.world.flora.FloraGenome.Trait.SPORE_PRINT,
                    com.obrolio.stellarascent.world.flora.FloraGenome.Trait.STARCH_FRUIT,
                    com.obrolio.stellarascent.world.flora.FloraGenome.Trait.EDIBLE)));
            be.initialize(Genomes.flora(dna), "Effect fixture");
            var cow = EntityType.COW.create(level);
            // A 12-block fall distance lets the cushion trait be seen resetting it to zero.
            cow.fallDistance = 12f;
            be.touch(cow);
            check(cow.hasEffect(net.minecraft.world.effect.MobEffects.LUCK) && cow.fallDistance == 0,
                    "new pollen/cushion traits do not act on real entities");
            // Counts are taken before harvesting so that the checks measure only this harvest; the
            // mushroom colour follows the seed's lowest bit, with even giving red.
            int meal = player.getInventory().countItem(Items.BONE_MEAL);
            int oil = player.getInventory().countItem(Items.HONEYCOMB);
            int mushrooms = player.getInventory().countItem(
                    (be.genome().seed() & 1L) == 0 ? Items.RED_MUSHROOM : Items.BROWN_MUSHROOM);
            check(be.harvest(player), "new plant harvest failed");
            check(player.getInventory().countItem(Items.BONE_MEAL) == meal + 2
                    && player.getInventory().countItem(Items.HONEYCOMB) == oil + 1, "new mineral/oil yields absent");
            check(player.getInventory().countItem(
                    (be.genome().seed() & 1L) == 0 ? Items.RED_MUSHROOM : Items.BROWN_MUSHROOM)
                    == mushrooms + 2, "spore yield absent");
            var produce = FloraItems.produce(be.genome());
            // From food level 2, plain eating gives 2 + nutrition, but the check wants 4 +
            // nutrition capped at 20; nutrition 6 must give 10, two points extra.
            int nutrition = produce.get(net.minecraft.core.component.DataComponents.FOOD).nutrition();
            player.getFoodData().setFoodLevel(2);
            produce.finishUsingItem(level, player);
            check(player.getFoodData().getFoodLevel() == Math.min(20, 4 + nutrition),
                    "starchy produce did not restore extra hunger");
        } finally {
            level.setBlock(pos, original, 3);
        }

        // Inherited organs on horse/chicken hybrids of vanilla genes.
        for (var trait : EnumSet.of(AlienTraits.Trait.VIBRISSAE, AlienTraits.Trait.ANTLER_CROWN,
                AlienTraits.Trait.QUILL_MANTLE, AlienTraits.Trait.VENT_SACS,
                AlienTraits.Trait.PADDLE_TAIL, AlienTraits.Trait.PETAL_CREST)) {
            // Horse and chicken genes are hybridised and then given exactly one organ trait, with
            // seed 38_800 plus the trait's ordinal.
            var left = EntityType.HORSE.create(level);
            var right = EntityType.CHICKEN.create(level);
            var dna = Genomes.hybrid(VanillaGenes.extract(left), VanillaGenes.extract(right),
                    38_800 + trait.ordinal());
            dna.put("Traits", Genomes.traits(Set.of(trait)));
            dna.putString("Parents", "Inherited organ: " + trait.label);
            out.add(dna);
        }
        // Living×living hybrids: each of the first new animals crossed with a new plant.
        for (int n = 0; n < 4; n++) {
            // Indices 0 to 3 are the first four animals and 16 to 19 the first four plants, which
            // relies on the order built above.
            var crossed = Genomes.hybrid(out.get(n), out.get(16 + n), 39_100 + n);
            crossed.putString("Parents", "Living hybrid: " + Genomes.name(out.get(n))
                    + " + " + Genomes.name(out.get(16 + n)));
            out.add(crossed);
        }

        // Mud runner/carrier and cold-foot impact on real ticks and attacks.
        var ground = pos.above(5);
        var oldGround = level.getBlockState(ground);
        var adult = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        // This trait set is reused unchanged by the brood fixture below.
        adult.generateGenome(AlienMorphology.wildsSeed(1_234, 0));
        var test = adult.extractDna();
        test.put("Traits", Genomes.traits(EnumSet.of(
                AlienTraits.Trait.MUDSKIPPER, AlienTraits.Trait.FROST_WALKER,
                AlienTraits.Trait.STEADY_CARRIER, AlienTraits.Trait.ALARM_MARK,
                AlienTraits.Trait.BROOD_TENDER)));
        adult.applyDna(test);
        // Feet rest on top of the ground block with zero velocity, so the block beneath decides
        // which locomotion effect applies.
        adult.setPos(Vec3.atBottomCenterOf(ground.above()));
        adult.setOnGround(true);
        adult.setDeltaMovement(Vec3.ZERO);
        // floorMod keeps the value in 0 to 99; id 37 gives 63, making tickCount + id a multiple of
        // 100.
        adult.tickCount = Math.floorMod(-adult.getId(), 100); // align the periodic trait tick with the entity id
        var rider = EntityType.COW.create(level);
        try {
            level.setBlock(ground, net.minecraft.world.level.block.Blocks.MUD.defaultBlockState(), 3);
            // Passing force true mounts the cow even where the entity would not normally accept a
            // rider.
            check(rider.startRiding(adult, true), "carrier fixture mount");
            adult.behaviour().tick();
            check(adult.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED)
                    && rider.hasEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE),
                    "mud runner/carrier native effect");
            rider.stopRiding();
            // Clearing the mud-pass effects means the ice pass must grant speed by itself, and one
            // behaviour tick must bring freeze from 140 down to exactly 100.
            adult.removeAllEffects();
            adult.setTicksFrozen(140);
            level.setBlock(ground, net.minecraft.world.level.block.Blocks.BLUE_ICE.defaultBlockState(), 3);
            adult.behaviour().tick();
            check(adult.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SPEED)
                    && adult.getTicksFrozen() == 100, "cold feet native effect");
            // The cow is the attacker of this damage source and must come out glowing.
            adult.behaviour().hurt(adult.damageSources().mobAttack(rider));
            check(rider.hasEffect(net.minecraft.world.effect.MobEffects.GLOWING), "alarm mark missing on attacker");
        } finally {
            rider.stopRiding();
            level.setBlock(ground, oldGround, 3);
        }

        // Brood tender heals a real juvenile.
        var brood = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        brood.applyDna(test);
        brood.setPos(player.position().add(3, 1, 0));
        brood.tickCount = Math.floorMod(-brood.getId(), 100);
        var juvenile = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        juvenile.applyDna(test);
        juvenile.hatchBaby();
        juvenile.setPos(brood.position().add(1, 0, 0));
        juvenile.setHealth(juvenile.getMaxHealth() - 2f);
        float before = juvenile.getHealth();
        brood.getPersistentData().putBoolean("StellarEggSpawn", true);
        juvenile.getPersistentData().putBoolean("StellarEggSpawn", true);
        try {
            // addWithUUID is tried only when addFreshEntity returns false, and the check fails
            // only if both fail.
            check((level.addFreshEntity(brood) || level.addWithUUID(brood))
                    && (level.addFreshEntity(juvenile) || level.addWithUUID(juvenile)), "brood fixture entities");
            brood.behaviour().tick();
            // One brood tick must heal exactly one point, from max - 2 to max - 1.
            check(juvenile.getHealth() == before + 1f, "brood tender did not heal juvenile kin");
        } finally {
            brood.discard();
            juvenile.discard();
        }

        // Shoaling: a fish steers toward resident kin in actual water.
        LinkedHashMap<BlockPos, net.minecraft.world.level.block.state.BlockState> water = new LinkedHashMap<>();
        var school = new ArrayList<ProceduralAlienEntity>();
        try {
            var source = habitat.source(player.position()).above(8).east(3);
            // Two 3x3x3 water cubes whose centres are six blocks apart to the east, each holding
            // one shoaling fish.
            for (int n = 0; n < 2; n++) {
                var site = source.east(n * 6);
                for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
                    var at = habitat.plot(site.offset(x, y, z));
                    water.putIfAbsent(at, level.getBlockState(at));
                    // Flag 2 sends the change to clients without a neighbour block update.
                    level.setBlock(at, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), 2);
                }
                var fish = ModEntities.PROCEDURAL_ALIEN.get().create(level);
                fish.generateGenome(AlienMorphology.wildsSeed(9_134, 9));
                var dna = fish.extractDna();
                dna.put("Traits", Genomes.traits(Set.of(AlienTraits.Trait.SHOALING)));
                fish.applyDna(dna);
                // The fish sits a quarter block into the cube's centre block; the point is
                // converted from habitat body coordinates to scene coordinates.
                var point = habitat.frame().bodyToScene(habitat.bodyPoint(site).add(0.25, 0.25, 0.25));
                fish.setPos(point.x, point.y, point.z);
                fish.getPersistentData().putBoolean("StellarEggSpawn", true);
                fish.tickCount = Math.floorMod(-fish.getId(), 100);
                check(level.addFreshEntity(fish) || level.addWithUUID(fish), "shoal fixture spawn");
                school.add(fish);
            }
            var first = school.getFirst();
            check(first.swimming() && school.get(1).swimming(), "shoal fixture is not in native water");
            // With velocity zeroed, any positive dot product toward the second fish comes from
            // this single steering tick.
            first.setDeltaMovement(Vec3.ZERO);
            first.behaviour().tick();
            check(first.getDeltaMovement().dot(school.get(1).position().subtract(first.position())) > 0,
                    "shoal did not steer towards kin");
            StellarAscent.LOGGER.info("WILDS SHOALING PASSED: real native water, resident kin and directed swimming velocity");
        } finally {
            for (var fish : school) fish.discard();
            water.forEach((at, state) -> level.setBlock(at, state, 2));
        }

        // Rooted commensalism: ghost pipes carry alarm dust to an arbitrary visitor.
        var rooted = Genomes.flora(
                FloraCommands.example(com.obrolio.stellarascent.world.flora.FloraGenome.Form.GHOST_PIPE, 889));
        // The ghost pipe carries an animal genome with only the alarm trait; touching a cow with
        // it must give the same glow that the alarm trait gave the attacker.
        var alarm = adult.extractDna();
        alarm.put("Traits", Genomes.traits(Set.of(AlienTraits.Trait.ALARM_MARK)));
        rooted.put("AnimalGenome", alarm);
        var visitor = EntityType.COW.create(level);
        com.obrolio.stellarascent.world.genetics.RootedAnimalTraits.touch(Genomes.flora(rooted), visitor);
        check(visitor.hasEffect(net.minecraft.world.effect.MobEffects.GLOWING), "rooted alarm dust did not inherit contact effect");
        StellarAscent.LOGGER.info("WILDS SYMBIOSIS PASSED: actual juvenile kin healed; rooted alarm dust marks a visitor");

        // Every new skeleton has a species command and spawns with the requested body plan.
        for (int n = 0; n < 16; n++) {
            // Command names are plan names with spaces and hyphens turned into underscores, so a
            // plan named "a-b c" needs the child "a_b_c".
            var name = AlienMorphology.PLAN_NAMES[70 + n].replace(' ', '_').replace('-', '_');
            check(player.server.getCommands().getDispatcher().getRoot()
                    .getChild("stellaralien").getChild(name) != null, "new species command missing");
            var spawned = ProceduralLife.spawnRandomAlien(player, 70 + n);
            try {
                check(spawned instanceof ProceduralAlienEntity alien && alien.bodyPlan() == 70 + n,
                        "species command selected wrong skeleton");
            } finally {
                // Discarding in finally leaves no spawned entity behind when a check throws.
                if (spawned != null) spawned.discard();
            }
        }
        StellarAscent.LOGGER.info("WILDS SPECIES COMMANDS PASSED: all sixteen named species use the requested skeleton");
        StellarAscent.LOGGER.info("WILDS NATIVE GENETICS PASSED: all sixteen animal entity reloads and sixteen "
                + "version-seven block/item recipes; native pollen, fall cushion, starchy nutrition, "
                + "mineral/oil/spore harvest, mud/cold locomotion, protected rider and attacker alarm");
        // The returned copy is immutable, so the client's subList pages cannot alter it.
        return java.util.List.copyOf(out);
    }

    /**
     * On the server thread this exception fails the future, and tick rethrows it on join.
     */
    private static void check(boolean pass, String message) {
        if (!pass) throw new IllegalStateException(message);
    }

    private WildsExpansionValidation() {}
}
