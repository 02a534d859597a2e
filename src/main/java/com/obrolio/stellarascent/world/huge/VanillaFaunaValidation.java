/*
 * Runs as a server tick handler whose stage counter and fixtures live in static fields, so each
 * tick resumes where the last one stopped. Stage 0 checks rosters and picks the target body, stage
 * 1 builds two pens once their cells are loaded, stage 2 spawns and checks the fixtures, stage 3
 * checks ground contact and the save format and unloads the chicken's page, and stage 4 waits for
 * the chicken to return. Each stage change resets ticks, and every tick first waits for ticks to
 * reach 80, so each stage starts at least 80 counted ticks after the last. Any thrown error is
 * stored in failure, which stops the handler.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.ecology.SpeciesRange;
import com.obrolio.stellarascent.world.ecology.WorldBiomes;
import com.obrolio.stellarascent.world.ecology.WorldFauna;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Fauna check enabled by the `stellarascent.hugeClientVanillaFauna` system property.
/// It verifies the biome spawn rosters, moves the player to a plains body with
/// chickens, spawns an animal, an alien and a hostile through the spawn categories
/// into walled fixtures, checks Peaceful and dry-fish rejection, then expects the
/// chicken to come back with the same UUID after its page is unloaded.
@EventBusSubscriber(modid = "stellarascent")
public final class VanillaFaunaValidation {
    /**
     * Once either is set, the handler returns at once; volatile makes the latest value visible to
     * readers on other threads.
     */
    public static volatile boolean passed;
    public static volatile Throwable failure;

    /**
     * Counted only on ticks with a player and a habitat, and reset to 0 at each stage change; the
     * stage 2, 3 and 4 limits are measured from that reset.
     */
    private static int ticks;
    private static int stage;
    /**
     * -1 until verifyRosters picks the first qualifying body; stage 0 fails if none qualifies.
     */
    private static int target = -1;
    private static BlockPos animalAt;
    private static BlockPos monsterAt;
    /**
     * The fixtures kept in stage 2 stay null until a matching spawn arrives; chickenId is stored
     * apart so stage 4 can look the chicken up after its object is unloaded.
     */
    private static Mob chicken;
    private static Mob monster;
    private static Mob alien;
    private static UUID chickenId;

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientVanillaFauna")
                || passed || failure != null) {
            return;
        }
        try {
            ServerLevel level = event.getServer().overworld();
            if (level.players().isEmpty()) return;
            ServerPlayer player = level.players().getFirst();
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) return;

            // Increments before the target check below, so ticks spent waiting for the move to the
            // target body also count.
            if (++ticks < 80) return;

            if (stage == 0) {
                // Turns the mob spawning gamerule off for the rest of the run; stage 2 spawns
                // through HugeEcology.spawnCategory calls instead.
                level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING)
                        .set(false, event.getServer());
                // Start on Normal; Peaceful is only set briefly for the hostile check.
                event.getServer().setDifficulty(net.minecraft.world.Difficulty.NORMAL, true);
                verifyRosters(player);
                require(target >= 0, "habitable plains fixture body with chicken");
                player.setGameMode(GameType.CREATIVE);
                HugeWorldRuntime.spawn(player, target);
                stage = 1;
                ticks = 0;
                return;
            }
            // Stages 1 to 4 run only while the player's habitat reports the target body.
            if (habitat.planet() != target) return;

            if (stage == 1) {
                // Pen centres sit 10 blocks along +x and 36 along -x from the player's source
                // position, both 2 up; habitat.plot maps these coordinates to the level blocks
                // that get set.
                BlockPos origin = habitat.source(player.position());
                animalAt = origin.offset(10, 2, 0);
                monsterAt = origin.offset(-36, 2, 0);
                for (BlockPos center : List.of(animalAt, monsterAt)) {
                    // Every cell of both 9x7x9 pens must be loaded; if any is not, the stage
                    // returns before changing a block and retries next tick.
                    for (int x = -4; x <= 4; x++) for (int y = -1; y <= 5; y++) for (int z = -4; z <= 4; z++) {
                        if (!habitat.loaded(center.offset(x, y, z))) return;
                    }
                }
                for (BlockPos center : List.of(animalAt, monsterAt)) {
                    for (int x = -4; x <= 4; x++) for (int y = -1; y <= 5; y++) for (int z = -4; z <= 4; z++) {
                        // Row y = -1 is grass in the animal pen and stone in the monster pen,
                        // walls stand at |x| or |z| = 4, and only the monster pen gets a stone
                        // roof at y = 5; the rest is air. The == tests match the same objects
                        // taken from List.of.
                        boolean wall = Math.abs(x) == 4 || Math.abs(z) == 4;
                        Block block = y == -1 ? center == animalAt ? Blocks.GRASS_BLOCK : Blocks.STONE
                                : wall || (y == 5 && center == monsterAt) ? Blocks.STONE : Blocks.AIR;
                        level.setBlock(habitat.plot(center.offset(x, y, z)),
                                block.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
                // Light the animal pen from inside; the monster pen stays roofed and dark.
                level.setBlock(habitat.plot(animalAt.offset(3, 0, 0)),
                        Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
                stage = 2;
                ticks = 0;
                return;
            }

            if (stage == 2) {
                // Clear other residents and stored creatures of the target body so
                // they cannot take the fixture's place.
                for (Mob resident : HugeEcology.residents(habitat)) {
                    // Runs on every stage-2 tick, so residents that appear while spawning is
                    // retried are removed too.
                    if (resident != chicken && resident != alien && resident != monster) resident.discard();
                }
                HugeEcology.Store store = HugeEcology.Store.get(level);
                // The keys are copied first because store.remove changes the map being walked.
                for (UUID id : List.copyOf(store.creatures.keySet())) {
                    if (store.creatures.get(id).getInt("Planet") == target
                            && (chicken == null || !id.equals(chicken.getUUID()))
                            && (alien == null || !id.equals(alien.getUUID()))
                            && (monster == null || !id.equals(monster.getUUID()))) {
                        store.remove(id);
                    }
                }

                // Logs at ticks 100, 200, 300 and 400 while fixtures are still missing.
                if (ticks % 100 == 0) {
                    StellarAscent.LOGGER.info(
                            "FAUNA WAIT: source={}, biome={}, floor={}, light={}, residents={}",
                            animalAt,
                            level.getBiome(habitat.plot(animalAt)),
                            level.getBlockState(habitat.plot(animalAt.below())),
                            new HabitatSpawnView(level, habitat).view().getRawBrightness(animalAt, 0),
                            HugeEcology.residents(habitat).size());
                }

                // Up to four spawn attempts per tick; creatures other than the first
                // chicken and alien are discarded.
                for (int i = 0; i < 4; i++) {
                    // A spawned creature is kept only if it fills an empty chicken or alien slot;
                    // anything else is discarded, and the isRemoved check then skips it.
                    if (chicken == null || alien == null) {
                        Mob mob = HugeEcology.spawnCategory(
                                level, player, habitat, MobCategory.CREATURE, animalAt);
                        if (mob != null) {
                            if (mob.getType() == EntityType.CHICKEN && chicken == null) {
                                chicken = mob;
                                chickenId = mob.getUUID();
                            } else if (mob instanceof ProceduralAlienEntity && alien == null) {
                                alien = mob;
                            } else {
                                mob.discard();
                            }
                            // Keep the chosen mobs in place and prevent despawning.
                            if (!mob.isRemoved()) {
                                mob.setPersistenceRequired();
                                mob.setNoAi(true);
                            }
                        }
                    }
                    // The first MONSTER spawn is kept, and it must really belong to the monster
                    // category.
                    if (monster == null) {
                        monster = HugeEcology.spawnCategory(
                                level, player, habitat, MobCategory.MONSTER, monsterAt);
                        if (monster != null) {
                            require(monster.getType().getCategory() == MobCategory.MONSTER,
                                    "actual hostile type");
                            monster.setPersistenceRequired();
                            monster.setNoAi(true);
                        }
                    }
                }
                // Stays in stage 2 until all three exist; it fails at ticks 500, which allows
                // ticks 80 to 499, 420 ticks of up to four attempts each.
                if (chicken == null || alien == null || monster == null) {
                    require(ticks < 500,
                            "mixed natural spawns chicken=" + chicken
                                    + " alien=" + alien + " hostile=" + monster);
                    return;
                }
                // Both kept fixtures must be native species of their pen's biome on the target
                // body.
                require(WorldFauna.nativeSpecies(level.registryAccess(), target,
                        level.getBiome(habitat.plot(animalAt)), chicken.getType()),
                        "chicken roster membership");
                require(WorldFauna.nativeSpecies(level.registryAccess(), target,
                        level.getBiome(habitat.plot(monsterAt)), monster.getType()),
                        "hostile roster membership");
                // Peaceful lasts for a single hostile attempt, which must return null; Normal is
                // restored before the water-ambient attempt in the air-filled animal pen.
                event.getServer().setDifficulty(net.minecraft.world.Difficulty.PEACEFUL, true);
                require(HugeEcology.spawnCategory(level, player, habitat,
                        MobCategory.MONSTER, monsterAt) == null, "peaceful rejects hostiles");
                event.getServer().setDifficulty(net.minecraft.world.Difficulty.NORMAL, true);
                require(HugeEcology.spawnCategory(level, player, habitat,
                        MobCategory.WATER_AMBIENT, animalAt) == null, "fish cannot spawn in air");

                // Nudge the chicken, then give it time to settle on the native floor.
                chicken.moveTo(chicken.getX() + 2.0, chicken.getY(), chicken.getZ());
                stage = 3;
                ticks = 0;
                return;
            }

            if (stage == 3) {
                // Checked on every stage-3 tick from ticks 80; the later checks run once ticks
                // reaches 100.
                require(chicken.isAlive() && !chicken.isRemoved(), "native chicken survives");
                if (ticks < 100) return;
                // The chicken's source Y must be within 3 blocks of the pen centre, which sits 2
                // above the origin.
                require(Math.abs(habitat.source(chicken.position()).getY() - animalAt.getY()) < 3,
                        "chicken native ground collision");

                // Round-trip the creature store through its save format.
                CompoundTag saved = HugeEcology.Store.get(level).save(
                        new CompoundTag(), level.registryAccess());
                // The chicken's UUID must survive a save and load of the store.
                require(HugeEcology.Store.load(saved, level.registryAccess())
                        .creatures.containsKey(chickenId), "body addressed vanilla save");

                // Unloads the page holding the block under the chicken; stage 4 then expects a new
                // entity with the same UUID.
                HugeEcology.pageLeaving(habitat.scene(),
                        habitat.page(habitat.source(chicken.position()).below()));
                stage = 4;
                ticks = 0;
                return;
            }

            if (stage != 4) return;
            Entity restored = level.getEntity(chickenId);
            if (restored != null) {
                // The restored entity must be a different object from the unloaded chicken, yet
                // keep its UUID and chicken type and be alive.
                require(restored != chicken && restored.getType() == EntityType.CHICKEN
                        && restored.isAlive(), "same UUID/type after native unload");
                passed = true;
                StellarAscent.LOGGER.info("VANILLA FAUNA PASSED: natural roster spawned "
                        + "chicken, alien and {} on {}; peaceful exclusion, dry fish "
                        + "rejection, native collision and same-UUID save/reload",
                        monster.getType(), UniverseRegistry.entry(target).spec().name());
                return;
            }
            // Stage 4 first runs at ticks 80, so the chicken has 120 counted ticks, until ticks
            // 200, to return.
            require(ticks < 200, "native chicken restored");
        } catch (Throwable e) {
            // Any error, including the IllegalStateException from require, is stored and logged
            // once; the handler's first check then skips every later tick.
            failure = e;
            StellarAscent.LOGGER.error("VANILLA FAUNA FAILED", e);
        }
    }

    /**
     * Walks every non-star body except planet 0 and, for each biome of its palette and each mob
     * category, compares the vanilla spawn list with WorldFauna.pool: emptiness must match, every
     * chosen entry must appear in the vanilla list, and every chosen type must be native.
     * Non-empty creature, monster and water-ambient pools are counted per biome per body. The
     * first single-biome plains body that allows creatures and monsters at its temperature and has
     * chickens native becomes target.
     */
    private static void verifyRosters(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        var registry = level.registryAccess().registryOrThrow(Registries.BIOME);
        int planets = 0;
        int moons = 0;
        int animals = 0;
        int hostiles = 0;
        int fish = 0;
        for (UniverseRegistry.Entry entry : UniverseRegistry.entries()) {
            if (entry.planet() == 0 || entry.spec().kind() == UniverseCatalog.Kind.STAR) {
                continue;
            }
            // Bodies that are neither planets nor moons are still checked but not counted.
            if (entry.spec().kind() == UniverseCatalog.Kind.PLANET) planets++;
            else if (entry.spec().kind() == UniverseCatalog.Kind.MOON) moons++;
            for (SpeciesRange.Biome place : WorldBiomes.palette(level.registryAccess(), entry.planet())) {
                var biome = registry.getHolderOrThrow(ResourceKey.create(
                        Registries.BIOME, ResourceLocation.parse(place.id())));
                for (MobCategory category : MobCategory.values()) {
                    WeightedRandomList<MobSpawnSettings.SpawnerData> original =
                            biome.value().getMobSettings().getMobs(category);
                    var chosen = WorldFauna.pool(level.registryAccess(),
                            entry.planet(), biome, category, original);
                    require(original.isEmpty() == chosen.isEmpty(),
                            "nonempty biome categories preserved");
                    require(original.unwrap().containsAll(chosen.unwrap()),
                            "native biome members/weights preserved");
                    for (MobSpawnSettings.SpawnerData member : chosen.unwrap()) {
                        require(WorldFauna.nativeSpecies(level.registryAccess(),
                                entry.planet(), biome, member.type),
                                "spawn and generation share roster");
                    }
                    if (!chosen.isEmpty()) {
                        switch (category) {
                            case CREATURE -> animals++;
                            case MONSTER -> hostiles++;
                            case WATER_AMBIENT -> fish++;
                            default -> {
                            }
                        }
                    }
                }
            }
            PlanetEnvironment env = PlanetEnvironment.of(entry.spec());
            double temp = StellarClimate.temperature(UniverseSavedData.get(level), entry);
            if (target < 0 && env.singleBiome() && env.biome().equals("plains")
                    && HugeEcology.allowed(entry.planet(), MobCategory.CREATURE, temp)
                    && HugeEcology.allowed(entry.planet(), MobCategory.MONSTER, temp)
                    && WorldFauna.nativeSpecies(level.registryAccess(), entry.planet(),
                        registry.getHolderOrThrow(Biomes.PLAINS), EntityType.CHICKEN)) {
                target = entry.planet();
            }
        }
        // At least one planet, one moon and one pool of each counted kind must exist.
        require(planets > 0 && moons > 0 && animals > 0 && hostiles > 0 && fish > 0,
                "mixed planet/moon fauna definitions");
        var plains = registry.getHolderOrThrow(Biomes.PLAINS);
        WeightedRandomList<MobSpawnSettings.SpawnerData> normal =
                plains.value().getMobSettings().getMobs(MobCategory.CREATURE);
        // For body 0 the pool must be the very same list object, checked with ==, not just an
        // equal one.
        require(WorldFauna.pool(level.registryAccess(), 0, plains,
                MobCategory.CREATURE, normal) == normal, "Aster vanilla pool preserved");
        StellarAscent.LOGGER.info("VANILLA ROSTERS PASSED: {} planets, {} moons; {} animal, "
                + "{} hostile and {} fish biome pools; native weights and Aster preserved",
                planets, moons, animals, hostiles, fish);
    }

    /**
     * The thrown IllegalStateException carries the message and is caught by tick, which records it
     * as failure.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    private VanillaFaunaValidation() {
    }
}
