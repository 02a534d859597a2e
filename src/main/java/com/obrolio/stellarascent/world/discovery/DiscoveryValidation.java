/*
 * Runs a headless server-side check of the discovery features in two phases that share static
 * state. prepare builds a fixed test area around the player's native habitat, spawns specimens and
 * plants, and directly checks food drops, healing, poison, the explosive-food fuse and NBT
 * persistence. It also records the values that verify needs later. verify must run afterwards in
 * the same JVM, after the fuse has expired and after the player has renamed and scanned in the
 * client; it reads those static fields. verifySpace and verifyWorldSurvey check telescope
 * targeting and registry-based survey totals, and every failed condition is raised through require
 * as an IllegalStateException.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.DistantSky;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraItems;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Headless semantic tests for persistence, naming, flora, and food effects. */
public final class DiscoveryValidation {
    /**
     * Identifies what the client-side fixture must interact with: the placed alien by UUID, the
     * flower block, a ground point in scene coordinates, and the genome seeds of the alien and of
     * the flower.
     */
    public record Targets(java.util.UUID alien, BlockPos plant, net.minecraft.world.phys.Vec3 ground, long seed,
                          long fruitSeed) {}

    // Prepares deterministic surfaces and specimens for the discovery fixture.
    public static Targets prepare(ServerPlayer p) {
        // The fixture only runs when the JVM system property is set to true, because it rewrites
        // terrain and clears the player's inventory.
        require(Boolean.getBoolean("stellarascent.hugeClientDiscovery"), "fixture opted in");
        ServerLevel level = p.serverLevel();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        require(h != null, "native habitat");
        // The source block lies one below the habitat's mapping of the player's position, and
        // every later offset is measured from it.
        BlockPos source = h.source(p.position()).below();
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        // Lay a flat dirt floor with clear air above it.
        for (int x = -7; x <= 7; x++) {
            for (int z = -3; z <= 9; z++) {
                BlockPos at = source.offset(x, 0, z);
                // Each column must already be loaded, so building the floor never forces
                // generation of new chunks.
                require(h.loaded(at), "resident test surface");
                for (int y = -1; y < 5; y++) {
                    // Positions go through h.plot before they are written. Layer -1 becomes dirt
                    // and layers 0 to 4 become air, giving a 15 by 13 floor with five blocks of
                    // headroom.
                    level.setBlock(h.plot(at.above(y)), y == -1 ? Blocks.DIRT.defaultBlockState()
                            : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // Body-space positions are turned into scene coordinates through the habitat frame; the
        // player is placed one block up and three blocks toward negative z from the source.
        var view = h.frame().bodyToScene(h.bodyPoint(source.offset(0, 1, -3)));
        p.connection.teleport(view.x, view.y, view.z, 0.0F, 0.0F);
        ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        long seed;
        // Pick a non-teleporting specimen whose food profile drops meat.
        for (seed = 0; seed < 20000; seed++) {
            alien.generateGenome(seed);
            if (alien.bodyPlan() == 0 && !alien.behaviour().has(AlienTraits.Trait.TELEPORTER)
                    && FoodProfile.of(seed, false).drops()) {
                break;
            }
        }
        // A scale of 1 gives the specimen a predictable size for the client to aim at, and no AI
        // or gravity keeps it in place.
        alien.getAttribute(Attributes.SCALE).setBaseValue(1.0);
        alien.refreshDimensions();
        var pos = h.frame().bodyToScene(h.bodyPoint(source.offset(-4, 1, 5)));
        alien.moveTo(pos.x, pos.y, pos.z, 170.0F, 0.0F);
        alien.setNoAi(true);
        alien.setNoGravity(true);
        // The same persistent flag is set on every specimen spawned for the fixture.
        alien.getPersistentData().putBoolean("StellarCommandSpawn", true);
        require(level.addFreshEntity(alien), "living specimen");

        long fruitSeed = 0;
        // Choose an edible, harmless flower that blooms at any time of day.
        FloraGenome fruit;
        do {
            fruit = FloraGenome.of(fruitSeed++, 2);
        } while (fruit.form() != FloraGenome.Form.FLOWER || !fruit.has(FloraGenome.Trait.EDIBLE) || fruit.dangerous()
                || fruit.has(FloraGenome.Trait.NIGHT_BLOOM) || fruit.has(FloraGenome.Trait.DAY_BLOOM));
        fruitSeed--;
        BlockPos plant = h.plot(source.offset(4, 0, 5));
        // The flower is planted under the name "Aster" with the value 3; the check fails if
        // placement is refused.
        require(FloraItems.plant(level, plant, Direction.UP, fruit, "Aster", 3), "fruit plant placed");
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALIEN_SCANNER.get()));
        // Stock the inventory with flesh and produce samples.
        for (int i = 0; i < 8; i++) {
            ProceduralAlienEntity sample = ModEntities.PROCEDURAL_ALIEN.get().create(level);
            sample.generateGenome(seed + i);
            p.getInventory().setItem(i + 1, AlienFoods.flesh(sample, 2));
            p.getInventory().setItem(9 + i, FloraItems.produce(FloraGenome.of(fruitSeed + i, 2)));
        }

        ProceduralAlienEntity drop = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        drop.generateGenome(seed);
        // A named specimen should pass its name on to the food it drops.
        drop.setCustomName(net.minecraft.network.chat.Component.literal("Captain Nibbles"));
        drop.setNoAi(true);
        drop.setNoGravity(true);
        drop.moveTo(p.getX() + 4, p.getY() + 2, p.getZ());
        drop.getPersistentData().putBoolean("StellarCommandSpawn", true);
        level.addFreshEntity(drop);
        drop.hurt(level.damageSources().genericKill(), 99999);
        var items = level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                drop.getBoundingBox().inflate(3), item -> item.getItem().is(ModItems.ALIEN_FLESH.get()));
        require(!items.isEmpty(), "death drops native flesh items");
        require(items.stream().anyMatch(item -> item.getItem().getHoverName().getString().equals("Captain Nibbles flesh")),
                "name-tag inherited by food");
        long good = 0;
        // Searches upward from seed 0 for the first food profile whose only effect is healing. The
        // poison and explosive searches that follow work the same way.
        while (!FoodProfile.of(good, false).effects().equals(List.of(FoodProfile.Effect.HEALING))) {
            good++;
        }
        Cow eater = EntityType.COW.create(level);
        eater.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40);
        // The cow has 40 maximum health but only 8 current health, so the healing check has room
        // to rise. Eating one of two portions must leave exactly 12 health and a stack count of 1.
        eater.setHealth(8);
        ProceduralAlienEntity donor = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        donor.generateGenome(good);
        ItemStack portion = AlienFoods.flesh(donor, 2);
        portion.finishUsingItem(level, eater);
        require(eater.getHealth() == 12 && portion.getCount() == 1, "flesh consumed and native healing applied");
        long bad = 0;
        while (!FoodProfile.of(bad, false).effects().equals(List.of(FoodProfile.Effect.POISON))) {
            bad++;
        }
        donor.generateGenome(bad);
        AlienFoods.flesh(donor, 1).finishUsingItem(level, eater);
        require(eater.hasEffect(MobEffects.POISON), "toxic food causes poison");

        // Use a stationary non-player target so its damage can be attributed to the food fuse.
        explosive = EntityType.COW.create(level);
        explosive.setNoAi(true);
        explosive.setNoGravity(true);
        explosive.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        explosive.setHealth(200);
        explosive.moveTo(p.getX() + 14, p.getY() + 2, p.getZ());
        level.addFreshEntity(explosive);
        // The starting health of 200 is saved so that verify can detect any damage caused by the
        // delayed explosion.
        explosiveHealth = explosive.getHealth();
        long boom = 0;
        while (!FoodProfile.of(boom, false).effects().equals(List.of(FoodProfile.Effect.EXPLOSIVE))) {
            boom++;
        }
        donor.generateGenome(boom);
        AlienFoods.flesh(donor, 1).finishUsingItem(level, explosive);
        fuse = explosive.getPersistentData().getLong("StellarFoodFuse");
        // Eating explosive flesh stores a fuse tick in the eater's persistent data. It must be
        // exactly 80 ticks ahead, which is four seconds at the standard 20 ticks per second.
        require(fuse == level.getGameTime() + 80, "four second food fuse");
        // The block under the flower is remembered so verify can confirm the explosion left the
        // terrain intact.
        support = plant.below();
        DiscoveryData store = DiscoveryData.get(p);
        java.util.UUID otherId = java.util.UUID.fromString("01999999-1234-4321-8765-000000000062");
        verifyWorldSurvey(p, store, otherId);
        UniverseRegistry.Entry ast = UniverseRegistry.entry(0);
        // Registry entry 0 is recorded as discovered by a second explorer 50 seconds in the past,
        // so that a later scan by the real player must keep that explorer as the first discoverer.
        store.observe(DiscoveryData.body(ast.spec().id()), "planet", ast.spec().name(),
                DiscoveryService.body(p, ast), otherId, "SecondExplorer", System.currentTimeMillis() - 50000);
        // The store is saved, written as compressed NBT into memory, and loaded again with a
        // 1,000,000 byte read limit, which checks that discoverer data survives a full round trip.
        // Any I/O or parsing failure is rethrown as an IllegalStateException.
        CompoundTag saved = store.save(new CompoundTag(), level.registryAccess());
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            net.minecraft.nbt.NbtIo.writeCompressed(saved, bytes);
            DiscoveryData loaded = DiscoveryData.load(net.minecraft.nbt.NbtIo.readCompressed(
                    new java.io.ByteArrayInputStream(bytes.toByteArray()),
                    net.minecraft.nbt.NbtAccounter.create(1_000_000L)), level.registryAccess());
            require(loaded.record(DiscoveryData.body(ast.spec().id())).getString("DiscovererName")
                    .equals("SecondExplorer"), "other player's discovery persisted");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Inventory changes made on the server are pushed to the client before the client phase
        // starts.
        p.inventoryMenu.broadcastChanges();

        var ground = h.frame().bodyToScene(h.bodyPoint(source.offset(0, -1, 5)));
        return new Targets(alien.getUUID(), plant, new net.minecraft.world.phys.Vec3(ground.x, ground.y, ground.z),
                seed, fruitSeed);
    }

    /**
     * Static state shared with verify. It holds only the last prepare run, so verify is valid only
     * after prepare has run in the same server.
     */
    private static Mob explosive;
    private static float explosiveHealth;
    private static long fuse;
    private static BlockPos support;

    // Verifies renames, the delayed food explosion, and the saved shared discovery state.
    public static void verify(ServerPlayer p, Targets target) {
        // Expects the client phase to have renamed the chosen species "Aurora Grazer" and scanned
        // the flower. It also expects entry 0's record to hold two observers, one of them the
        // second explorer entered during prepare, whose name must remain as the discoverer.
        DiscoveryData d = DiscoveryData.get(p);
        String id = DiscoveryData.alien(target.seed());
        require(d.name(id, "").equals("Aurora Grazer"), "GUI rename reached shared server catalogue");
        require(d.known(DiscoveryData.plant(target.fruitSeed(), 2)), "plant scan persisted");
        var home = d.record(DiscoveryData.body(UniverseRegistry.entry(0).spec().id()));
        require(home.getCompound("Observers").size() == 2, "both players' scans share one record");
        require(home.getString("DiscovererName").equals("SecondExplorer"), "first discoverer retained");
        // Passes only after the fuse tick has gone by, the fuse tag has been reset to 0 and the
        // cow has lost health, which proves the explosion actually went off.
        require(p.serverLevel().getGameTime() > fuse
                && explosive.getPersistentData().getLong("StellarFoodFuse") == 0
                && explosive.getHealth() < explosiveHealth, "eating explosive flesh actually damages eater after fuse");
        require(p.serverLevel().getBlockState(support).is(Blocks.DIRT), "food explosion does not destroy terrain");
        ProceduralAlienEntity specimen = ModEntities.PROCEDURAL_ALIEN.get().create(p.serverLevel());
        specimen.generateGenome(target.seed());
        // New meat made from the renamed species must carry the new name in its custom data, so
        // species renames apply to items created later.
        require(AlienFoods.flesh(specimen, 1).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getString("SourceName").equals("Aurora Grazer"), "renamed species inherited by new meat");
        require(d.size() >= 3, "shared catalogue contains life and terrain");
        Vec3 direction = UniverseTravel.rotate(UniverseTravel.sceneToCosmic(p), p.getLookAngle());
        // The look direction is rotated from scene space into cosmic space; with the player
        // standing on native terrain, the telescope must find no target.
        require(DiscoveryService.telescopeTarget(p, direction) == null, "native terrain blocks telescope survey");
        ItemStack fruit = FloraItems.produce(FloraGenome.of(target.fruitSeed(), 2));
        Cow fruitEater = EntityType.COW.create(p.serverLevel());
        // A stack of one fruit eaten by a cow must end up empty, which shows the normal
        // food-consumption path is used.
        fruit.finishUsingItem(p.serverLevel(), fruitEater);
        require(fruit.isEmpty(), "procedural fruit consumes through native food path");
        StellarAscent.LOGGER.info("DISCOVERY SERVER PASSED: actual meat drops, individual and species names, food consumption/healing/poison/delayed explosion, NBT persistence, shared observers, retained first discoverer, life/plant/terrain records");
    }

    /** Verifies current star/asteroid targeting without forcing distant terrain generation. */
    public static void verifySpace(ServerPlayer p) {
        // Each target direction is the normalized vector from the observer to a body's position at
        // the current tick, so moving bodies are aimed at where they are now.
        UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
        int system = UniverseTravel.system(p);
        long tick = p.serverLevel().getGameTime();
        Vec3 observer = UniverseTravel.observer(p);
        // Aim at the home star's current simulated position.
        Vec3 direction = CollisionPhysics.position(data.bodyNow(system, 0, tick)).subtract(observer).normalize();
        CompoundTag star = DiscoveryService.telescopeTarget(p, direction);
        require(star != null && star.getString("Category").equals("star"), "home star is a scannable celestial target");
        // Compute remote catalogue star directions directly.
        Vec3 absolute = CollisionPhysics.position(data.center(system)).add(observer)
                .scale(1.581250743089021e-05);
        DistantSky.View sky = new DistantSky().view(data.catalog(), absolute, data.galactic().epoch());
        // Galaxy positions are computed from the seconds elapsed since the galactic epoch, clamped
        // at 0 so a clock reading before the epoch cannot give negative time.
        var centers = sky.galaxyPositions(Math.max(0.0, data.seconds() - data.galactic().epoch()));
        boolean remote = false;
        for (DistantSky.Star point : sky.stars()) {
            // Skips stars in the player's own system and stars whose galaxy has zero visibility
            // from here. The search stops at the first hit whose id matches body 0 of that star's
            // system.
            if (point.system() == system || DistantSky.visibility(point.galaxy().distanceTo(absolute)) <= 0) {
                continue;
            }
            Vec3 delta = sky.starPosition(point, data.seconds(), centers).subtract(absolute);
            CompoundTag hit = DiscoveryService.telescopeTarget(p, delta.normalize());
            if (hit != null && hit.getString("Id").equals(DiscoveryData.body(UniverseRegistry.find(point.system(), 0).spec().id()))) {
                remote = true;
                break;
            }
        }
        require(remote, "far catalogue star is scannable without terrain generation");
        boolean asteroid = false;
        for (var rock : AsteroidCatalog.targets(data, system)) {
            // Each asteroid is aimed at its position for the universe age at the current tick. One
            // hit classed as asteroid is enough for the check to pass.
            CompoundTag hit = DiscoveryService.telescopeTarget(p, rock.position(data.age(tick)).subtract(observer).normalize());
            if (hit != null && hit.getString("Category").equals("asteroid")) {
                asteroid = true;
                break;
            }
        }
        require(asteroid, "asteroid survey resolves an actual mining body");
        StellarAscent.LOGGER.info("DISCOVERY SPACE PASSED: local star, far catalogue star and asteroid targets; no terrain generation for distant records");
    }

    // Checks registry-derived totals, the cached roster, and shared observations.
    private static void verifyWorldSurvey(ServerPlayer p, DiscoveryData store, java.util.UUID other) {
        // The number of level keys is recorded at the start and compared at the end, which proves
        // that building rosters did not open any new dimension.
        long start = System.nanoTime();
        int dimensions = p.server.levelKeys().size();
        LifeSurvey.Roster roster = LifeSurvey.roster(p.registryAccess(), 0);
        UniverseRegistry.Entry e = UniverseRegistry.entry(0);
        String world = DiscoveryData.body(e.spec().id());
        require(roster.mobs().size() > 5 && roster.plants().size() > 5,
                "real registry source flora and fauna counted");
        require(roster.mobs().stream().noneMatch(id -> id.startsWith("alien:")) && roster.plants()
                .stream().noneMatch(id -> id.startsWith("plant:")), "Aster excludes alien species from its native totals");
        require(roster.plants().contains("vanilla_plant:minecraft:oak"), "native trees count once by species");
        // The check compares references, so a second call with the same arguments must return the
        // very same Roster object from a cache.
        require(roster == LifeSurvey.roster(p.registryAccess(), 0), "roster cached rather than rebuilt on each menu update");

        CompoundTag scan = new CompoundTag();
        DiscoveryWorlds.assign(scan, e);
        // Sorting before taking the first element picks the same plant and mob ids on every run.
        // Observing each once as the other player must give counts of exactly 1 and 1.
        String plant = roster.plants().stream().sorted().findFirst().orElseThrow();
        String mob = roster.mobs().stream().sorted().findFirst().orElseThrow();
        store.observe(plant, "plant", "Native plant sample", scan, other, "SecondExplorer",
                System.currentTimeMillis() - 40_000);
        store.observe(mob, "mob", "Native animal sample", scan, other, "SecondExplorer",
                System.currentTimeMillis() - 30_000);
        CompoundTag counts = LifeSurvey.counts(store, world, roster);
        require(counts.getInt("MobsFound") == 1 && counts.getInt("PlantsFound") == 1,
                "shared native observations produce real progress");

        // Picks the first registry entry that is not planet 0, is a planet, has an atmosphere and
        // has some fauna. Its roster must include generated alien and plant species, unlike the
        // home roster checked above.
        UniverseRegistry.Entry second = UniverseRegistry.entries().stream().filter(b -> b.planet() != 0
                && b.spec().kind() == UniverseCatalog.Kind.PLANET
                && !PlanetEnvironment.of(b.spec()).airless()
                && PlanetEnvironment.of(b.spec()).fauna() != PlanetEnvironment.Fauna.LIFELESS).findFirst().orElseThrow();
        LifeSurvey.Roster away = LifeSurvey.roster(p.registryAccess(), second.planet());
        require(away.mobs().stream().anyMatch(id -> id.startsWith("alien:"))
                && away.plants().stream().anyMatch(id -> id.startsWith("plant:")),
                "other habitable worlds include their generated species");
        require(p.server.levelKeys().size() == dimensions,
                "survey did not open any terrain/source dimensions");
        StellarAscent.LOGGER.info("WORLD SURVEY PASSED: home {} mobs / {} plants; remote {} mobs / {} plants; shared progress and registry-only cached survey in {} ms",
                roster.mobs().size(), roster.plants().size(), away.mobs().size(), away.plants().size(),
                (System.nanoTime() - start) / 1_000_000L);
    }

    /** Throws when a validation condition does not hold. */
    public static void require(boolean result, String text) {
        // Every check in this class stops the run at the first unmet condition, and the given text
        // becomes the exception message.
        if (!result) throw new IllegalStateException(text);
    }

    private DiscoveryValidation() {}
}
