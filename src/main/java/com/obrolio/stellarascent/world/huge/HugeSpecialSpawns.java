/*
 * Runs periodic special spawns for each planet habitat that players occupy in a huge world:
 * phantoms, pillager patrols, wandering traders, wild raiders or phantoms, and a rare wither or
 * dragon boss. Once per second the server tick handler goes through the overworld players and lets
 * the first eligible player on each planet anchor that planet's spawns. Per-planet timers live in
 * the persisted Store and decide when each kind of spawn is rolled. Spawn spots come from ground,
 * which searches in habitat coordinates, and mobs are created through HugeEcology.eventSpawn.
 * contain keeps spawned withers and dragons below an altitude ceiling and steers dragons.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.SpecialLife;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime.Habitat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/**
 * Periodic per-planet special spawns in huge worlds: phantoms, pillager patrols,
 * wandering traders, wild raiders and the rare wither/dragon boss.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeSpecialSpawns {
    /**
     * Holds one timer tag per planet id, saved as "stellar_special_spawns"; tick edits these tags
     * in place and must call setDirty after each change for it to be saved.
     */
    public static final class Store extends SavedData {
        final Map<Integer, CompoundTag> bodies = new HashMap<>();

        /**
         * Returns the live tag and creates an empty one on the first visit; missing long keys read
         * as 0, so every timer is due on the first pass.
         */
        CompoundTag body(int planet) {
            return bodies.computeIfAbsent(planet, key -> new CompoundTag());
        }

        static Store get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Store::new, Store::load, null), "stellar_special_spawns");
        }

        /**
         * Each compound in "Bodies" is keyed by its "Id"; if two entries share an id, the later
         * one replaces the earlier, and the Id key stays inside the stored tag.
         */
        static Store load(CompoundTag tag, HolderLookup.Provider registries) {
            Store store = new Store();
            for (Tag value : tag.getList("Bodies", Tag.TAG_COMPOUND)) {
                CompoundTag body = (CompoundTag) value;
                store.bodies.put(body.getInt("Id"), body);
            }
            return store;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag bodies = new ListTag();
            this.bodies.forEach((id, value) -> {
                value.putInt("Id", id);
                bodies.add(value);
            });
            tag.put("Bodies", bodies);
            return tag;
        }
    }

    /**
     * Persistent-data flag put on every boss this class spawns.
     */
    static final String BOSS = "StellarWildBoss";

    private HugeSpecialSpawns() {
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        long time = level.getGameTime();
        // Runs only on every 20th game tick (once per second), and only while huge worlds are on,
        // a catalog is loaded and mob spawning is allowed.
        if (!HugeWorldFormat.enabled(level) || UniverseRegistry.catalog() == null || time % 20 != 0
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        Store store = Store.get(level);
        // Collects planets already handled in this pass, so only the first eligible player on a
        // planet drives its spawns.
        Set<Integer> planets = new HashSet<>();
        // Sets a 2 ms wall-clock budget; once it runs out, the remaining players and their planets
        // wait until the next second.
        long budget = System.nanoTime() + 2_000_000L;
        for (ServerPlayer player : level.players()) {
            Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null || habitat.inner() || player.isSpectator()
                    || !planets.add(habitat.planet())) {
                continue;
            }
            if (System.nanoTime() > budget) {
                break;
            }
            SpecialLife profile = profile(habitat, level);
            CompoundTag data = store.body(habitat.planet());
            // The player's position mapped into habitat coordinates; every distance check below is
            // measured from it.
            BlockPos source = habitat.source(player.position());
            // The timer is moved to 1200–2380 ticks ahead before any other check, so a failed roll
            // still waits a full interval.
            if (time >= data.getLong("PhantomAt")) {
                data.putLong("PhantomAt", time + (60 + level.random.nextInt(60)) * 20);
                store.setDirty();
                if (level.getDifficulty() != Difficulty.PEACEFUL
                        && level.getGameRules().getBoolean(GameRules.RULE_DOINSOMNIA)
                        && profile.insomnia()) {
                    HabitatSpawnView spawns = new HabitatSpawnView(level, habitat);
                    // Clamped to at least 1 because nextInt needs a positive bound; the later
                    // nextInt(rest) >= 72000 can only pass once rest exceeds 72000, e.g. rest
                    // 144000 gives about a one-in-two chance.
                    int rest = Math.max(1, player.getStats().getValue(
                            Stats.CUSTOM.get(Stats.TIME_SINCE_REST)));
                    PlayerSpawnPhantomsEvent hook = EventHooks
                            .firePlayerSpawnPhantoms(player, level, player.blockPosition());
                    PlayerSpawnPhantomsEvent.Result hookResult = hook.getResult();
                    boolean denied = hookResult == PlayerSpawnPhantomsEvent.Result.DENY;
                    // DENY always blocks, and the source must have sky(source) == 0; ALLOW skips
                    // the exposure, height, difficulty and rest rolls, while the default result
                    // needs all of them; the count comes from the event.
                    if (!denied && spawns.sky(source) == 0 && (hookResult == PlayerSpawnPhantomsEvent.Result.ALLOW
                            || (spawns.exposed(source) && source.getY() >= 63
                            && level.getCurrentDifficultyAt(player.blockPosition())
                            .isHarderThan(level.random.nextFloat() * 3.0F)
                            && level.random.nextInt(rest) >= 72000))) {
                        phantoms(level, habitat, player, hook.getPhantomsToSpawn());
                    }
                }
            }
            // Trader state is set up on the first visit: the first roll comes one game day (24000
            // ticks) later, at 25% chance.
            if (!data.contains("TraderAt")) {
                data.putLong("TraderAt", time + 24_000);
                data.putInt("TraderChance", 25);
                store.setDirty();
            }

            if (time >= data.getLong("PatrolAt")) {
                // Rescheduled 12000–13199 ticks ahead whether or not a patrol appears.
                data.putLong("PatrolAt", time + 12_000 + level.random.nextInt(1_200));
                store.setDirty();
                // Needs at least 120000 ticks of day time, a sky value above zero at the source,
                // no village at the player and a one-in-five roll.
                if (profile.raids() && level.getDayTime() >= 120_000L && level.getDifficulty() != Difficulty.PEACEFUL
                        && level.getGameRules().getBoolean(GameRules.RULE_DO_PATROL_SPAWNING)
                        && new HabitatSpawnView(level, habitat).sky(source) > 0
                        && !Boolean.TRUE.equals(HugeVillage.at(level, player.blockPosition()))
                        && level.random.nextInt(5) == 0) {
                    BlockPos leader = ground(level, habitat, source, 64);
                    // The leader spot must be more than 32 blocks from the source (squared
                    // distance above 1024).
                    if (leader != null && leader.distSqr(source) > 32 * 32) {
                        // Patrol size is max(2, difficulty id + 1): 2 on easy, 3 on normal, 4 on
                        // hard. Members that find no ground within 4 blocks are skipped, and only
                        // member 0 is made leader and given the banner.
                        for (int index = 0; index < Math.max(2, level.getDifficulty().getId() + 1); index++) {
                            BlockPos center = ground(level, habitat, leader, 4);
                            if (center != null && HugeEcology.eventSpawn(
                                    level, habitat, EntityType.PILLAGER, center) instanceof PatrollingMonster raider) {
                                raider.setPatrolLeader(index == 0);
                                raider.findPatrolTarget();
                                if (index == 0) {
                                    raider.setItemSlot(EquipmentSlot.HEAD, Raid.getLeaderBannerInstance(
                                            level.registryAccess().lookupOrThrow(Registries.BANNER_PATTERN)));
                                }
                            }
                        }
                    }
                }
            }
            // The roll uses the stored chance before the raise; the chance then climbs 25, 50, 75
            // and stays at 75 until a trader spawns, which resets it to 25. With the 1-in-10 roll,
            // a day at 50 gives a 5% chance.
            if (time >= data.getLong("TraderAt")) {
                data.putLong("TraderAt", time + 24_000);
                int chance = data.getInt("TraderChance");
                data.putInt("TraderChance", Math.min(75, chance + 25));
                store.setDirty();
                if (profile.traders() && level.getGameRules().getBoolean(GameRules.RULE_DO_TRADER_SPAWNING)
                        && level.random.nextInt(100) < chance && level.random.nextInt(10) == 0
                        && trader(level, habitat, player)) {
                    data.putInt("TraderChance", 25);
                }
            }
            // Wild spawns and boss rolls happen at most once per minute (1200 ticks); this
            // continue skips only those stages, since the earlier ones have already run.
            if (time < data.getLong("WildAt")) {
                continue;
            }
            data.putLong("WildAt", time + 1_200);
            store.setDirty();
            if (level.getDifficulty() == Difficulty.PEACEFUL) {
                continue;
            }
            List<Mob> residents = HugeEcology.residents(habitat);
            // While fewer than 12 phantoms live on the planet, two more are spawned each pass.
            if (profile.phantomWorld()
                    && residents.stream().filter(Phantom.class::isInstance).count() < 12) {
                phantoms(level, habitat, player, 2);
            }
            if (profile.pillagerWorld()
                    && residents.stream().filter(Raider.class::isInstance).count() < 16) {
                // PILLAGER appears twice, so each pick has a 2-in-6 chance of a pillager.
                EntityType<?>[] raiders = {EntityType.PILLAGER, EntityType.PILLAGER,
                        EntityType.VINDICATOR, EntityType.WITCH, EntityType.RAVAGER, EntityType.EVOKER};
                BlockPos raid = ground(level, habitat, source, 64);
                // A wild raider is placed only if its ground spot is more than 24 blocks from the
                // source.
                if (raid != null && raid.distSqr(source) > 24 * 24) {
                    HugeEcology.eventSpawn(level, habitat, raiders[level.random.nextInt(raiders.length)], raid);
                }
            }
            // Needs the boss cooldown to be over, a 1-in-2400 roll and no wither or dragon among
            // the residents; when both flags are set, a dragon is chosen.
            if ((profile.withers() || profile.dragons()) && time >= data.getLong("BossAt")
                    && level.random.nextInt(2_400) == 0
                    && residents.stream().noneMatch(mob -> mob instanceof WitherBoss || mob instanceof EnderDragon)) {
                BlockPos lair = ground(level, habitat, source, 96);
                // The lair must be at least 40 blocks away, and the boss appears 20 blocks above
                // the ground found there.
                if (lair != null && lair.distSqr(source) >= 40 * 40) {
                    Mob boss = HugeEcology.eventSpawn(level, habitat,
                            profile.dragons() ? EntityType.ENDER_DRAGON : EntityType.WITHER, lair.above(20));
                    if (boss != null) {
                        boss.getPersistentData().putBoolean(BOSS, true);
                        // The cooldown of 2,400,000 ticks (100 game days) starts only when a boss
                        // actually spawns.
                        data.putLong("BossAt", time + 2_400_000L);
                        store.setDirty();
                    }
                }
            }
        }
    }

    /**
     * Builds the planet's spawn profile from its environment, whether its spec is named "Aster",
     * and its current temperature.
     */
    public static SpecialLife profile(Habitat habitat, ServerLevel level) {
        UniverseRegistry.Entry entry = UniverseRegistry.entry(habitat.planet());
        return SpecialLife.of(PlanetEnvironment.of(entry.spec()), entry.spec().name().equals("Aster"),
                StellarClimate.temperature(UniverseSavedData.get(level), entry));
    }

    static void phantoms(ServerLevel level, Habitat habitat, ServerPlayer player, int count) {
        // The cap of 12 phantoms is checked once before the loop, not for each spawn.
        if (HugeEcology.residents(habitat).stream().filter(Phantom.class::isInstance).count() >= 12) {
            return;
        }
        // The group centre is 20–34 blocks above the player's habitat position, and each phantom
        // is offset −8..8 blocks on x and z.
        BlockPos center = habitat.source(player.position()).above(20 + level.random.nextInt(15));
        for (int index = 0; index < count; index++) {
            Mob mob = HugeEcology.eventSpawn(level, habitat, EntityType.PHANTOM,
                    center.offset(level.random.nextInt(17) - 8, 0, level.random.nextInt(17) - 8));
            if (mob != null) {
                mob.setTarget(player);
            }
        }
    }

    /**
     * Returns true once a trader spawns, even if no llamas spawn; returns false if a trader
     * already lives there, no ground is found within 48 blocks, or the biome is tagged to exclude
     * wandering traders.
     */
    static boolean trader(ServerLevel level, Habitat habitat, ServerPlayer player) {
        if (HugeEcology.residents(habitat).stream().anyMatch(WanderingTrader.class::isInstance)) {
            return false;
        }
        BlockPos at = ground(level, habitat, habitat.source(player.position()), 48);
        if (at == null || level.getBiome(habitat.plot(at)).is(BiomeTags.WITHOUT_WANDERING_TRADER_SPAWNS)) {
            return false;
        }
        Mob mob = HugeEcology.eventSpawn(level, habitat, EntityType.WANDERING_TRADER, at);
        if (!(mob instanceof WanderingTrader trader)) {
            return false;
        }
        // Gives the trader a 48000-tick despawn delay and keeps it within 16 blocks of the
        // player's block position.
        trader.setDespawnDelay(48_000);
        trader.setWanderTarget(player.blockPosition());
        trader.restrictTo(player.blockPosition(), 16);
        for (int index = 0; index < 2; index++) {
            BlockPos center = ground(level, habitat, at, 4);
            if (center != null && HugeEcology.eventSpawn(level, habitat, EntityType.TRADER_LLAMA,
                    center) instanceof TraderLlama llama) {
                llama.setLeashedTo(trader, true);
            }
        }
        return true;
    }

    /**
     * Tries up to 12 random columns within ±distance of center and scans each from top to bottom.
     * It returns the first loaded spot that has a sturdy upward-facing floor and two air blocks,
     * in habitat coordinates, or null if none is found. Blocks are read through habitat.plot.
     */
    public static BlockPos ground(ServerLevel level, Habitat habitat, BlockPos center, int distance) {
        for (int attempt = 0; attempt < 12; attempt++) {
            int x = center.getX() + level.random.nextInt(distance * 2 + 1) - distance;
            int z = center.getZ() + level.random.nextInt(distance * 2 + 1) - distance;
            // The scan runs from min(316, y + 40) down to just above max(−62, y − 64); for
            // example, center y 70 scans from 110 down to 7.
            for (int y = Math.min(316, center.getY() + 40);
                    y > Math.max(-62, center.getY() - 64); y--) {
                BlockPos spawn = new BlockPos(x, y, z);
                if (!habitat.loaded(spawn) || !habitat.loaded(spawn.below()) || !habitat.loaded(spawn.above())) {
                    continue;
                }
                BlockState floor = level.getBlockState(habitat.plot(spawn.below()));
                if (floor.isFaceSturdy(level, habitat.plot(spawn.below()), Direction.UP)
                        && level.getBlockState(habitat.plot(spawn)).isAir()
                        && level.getBlockState(habitat.plot(spawn.above())).isAir()) {
                    return spawn;
                }
            }
        }
        return null;
    }

    /**
     * Only withers and dragons are handled, and a dragon inside an end habitat is left alone.
     */
    static void contain(Mob mob, Habitat habitat) {
        if (habitat.end() && mob instanceof EnderDragon) {
            return;
        }
        if (!(mob instanceof WitherBoss) && !(mob instanceof EnderDragon)) {
            return;
        }
        ServerLevel level = (ServerLevel) mob.level();
        BlockPos position = habitat.source(mob.position());
        UniverseRegistry.Entry entry = UniverseRegistry.entry(habitat.planet());
        double temperature = StellarClimate.temperature(UniverseSavedData.get(level), entry);
        // The ceiling is 70% of the atmosphere's outer altitude, at least 96; airless planets
        // always use 96.
        double ceiling = Math.max(96.0, AtmosphereModel.outerAltitude(PlanetEnvironment.of(entry.spec()),
                UniverseRegistry.surfaceGravity(habitat.planet()), temperature,
                habitat.frame().patch().surface().halfExtent()) * 0.7);
        if (PlanetEnvironment.of(entry.spec()).airless()) {
            ceiling = 96.0;
        }
        // Height is counted from y 64. With a ceiling of 96, a boss above y 160 is moved to y 160
        // and pushed downward; hurtMarked makes the new motion reach clients.
        if (position.getY() - 64 > ceiling) {
            BlockPos safe = new BlockPos(position.getX(), (int) Math.floor(ceiling + 64.0), position.getZ());
            Vector3d point = habitat.frame().bodyToScene(habitat.bodyPoint(safe));
            mob.setPos(point.x, point.y, point.z);
            mob.setDeltaMovement(0, -0.5, 0);
            mob.hurtMarked = true;
        }
        // Every 20 ticks the dragon is put into the charge phase aimed 8 blocks above the nearest
        // player within 96 blocks, or at patch point (0, 60, 0) if no player is near.
        if (mob instanceof EnderDragon dragon && mob.tickCount % 20 == 0) {
            Player target = level.getNearestPlayer(mob, 96);
            Vector3d safe = target == null ? habitat.frame().bodyToScene(habitat.frame().patch()
                    .toBody(new Vector3d(0, 60, 0))) : new Vector3d(target.getX(), target.getY() + 8, target.getZ());
            dragon.getPhaseManager().setPhase(EnderDragonPhase.CHARGING_PLAYER);
            ((DragonChargePlayerPhase) dragon.getPhaseManager().getPhase(EnderDragonPhase.CHARGING_PLAYER))
                    .setTarget(new Vec3(safe.x, safe.y, safe.z));
        }
    }
}
