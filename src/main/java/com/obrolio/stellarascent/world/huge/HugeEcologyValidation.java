/*
 * Runs a staged in-game check of huge-planet ecology on server ticks, active only when the system
 * property stellarascent.hugeClientEcology is true. A state machine kept in static fields moves
 * forward one step per Post tick. Stage 0 builds three enclosures once the habitat is loaded, and
 * stage 1 spawns a cow, a zombie and a cod through HugeEcology. Stage 2 checks that they survive,
 * tick and save, then pages the cow's area out. Stage 3 waits for the cow to reload under the same
 * UUID, tests weather and precipitation, and places a villager and a bed. Stage 4 checks for a
 * phantom, a wandering trader and a raid.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.PlanetWeather;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Opt-in runtime check of habitat spawning, mob persistence, weather, special spawns and raids. */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeEcologyValidation {
    /**
     * The outcome is published through volatile fields so other threads can poll it. Once either
     * field is set, tick returns immediately and does no further work.
     */
    public static volatile boolean passed;
    public static volatile Throwable failure;
    /**
     * Counts ticks while a habitat exists and is reset to 0 on every stage change, so each stage's
     * delays and timeouts are measured from the start of that stage.
     */
    private static int ticks;
    private static int stage;
    /**
     * Fixture positions are in habitat source coordinates and are mapped through habitat.plot
     * before any block is read or written.
     */
    private static BlockPos cowAt;
    private static BlockPos zombieAt;
    private static BlockPos fishAt;
    /**
     * Kept across ticks so that stage 1 retries only the spawns that have not succeeded yet.
     */
    private static Mob cow;
    private static Mob zombie;
    private static Mob fish;
    /**
     * Stage 3 uses this UUID to find the cow again after it has been unloaded and reloaded.
     */
    private static UUID cowId;
    private static Raid raid;
    private static boolean phantomChecked;
    private static boolean traderChecked;

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Boolean.getBoolean reads a JVM system property, so the check stays off unless that
        // property is set to true.
        if (!Boolean.getBoolean("stellarascent.hugeClientEcology") || passed || failure != null)
            return;
        try {
            ServerLevel level = event.getServer().overworld();
            if (level.players().isEmpty()) return;
            ServerPlayer player = level.players().getFirst();
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) return;
            // Every stage, including the first tick after each reset, waits until ticks reaches 80
            // before it does anything.
            if (++ticks < 80) return;
            if (stage == 0) {
                level.getServer().setDifficulty(Difficulty.NORMAL, true);
                // The cow pen sits 8 blocks east of the source, the zombie pen 8 blocks west (both
                // 2 blocks up), and the fish tank at a fixed y of 60, 8 blocks south.
                BlockPos source = habitat.source(player.position());
                cowAt = source.offset(8, 2, 0);
                zombieAt = source.offset(-8, 2, 0);
                fishAt = new BlockPos(source.getX(), 60, source.getZ() + 8);
                // Checks every block of the three 7×6×7 boxes (x and z from −3 to 3, y from −2 to
                // 3) first. If any block is not loaded, the method returns without building
                // anything and retries on the next tick, so a box is never left half-built.
                for (BlockPos center : List.of(cowAt, zombieAt, fishAt))
                    for (int x = -3; x <= 3; x++)
                        for (int y = -2; y <= 3; y++)
                            for (int z = -3; z <= 3; z++)
                                if (!habitat.loaded(center.offset(x, y, z))) return;
                for (BlockPos center : List.of(cowAt, zombieAt, fishAt))
                    for (int x = -3; x <= 3; x++)
                        for (int y = -2; y <= 3; y++)
                            for (int z = -3; z <= 3; z++) {
                                boolean side = Math.abs(x) == 3 || Math.abs(z) == 3;
                                // Floor rows (y ≤ −1, or y ≤ −2 for the tank) are grass in the cow
                                // pen and stone elsewhere. Above the floor, the ring where x or z
                                // is ±3 is a stone wall, and the zombie pen also gets a stone roof
                                // at y = 3. Inside the tank, y from −1 to 2 is water, and
                                // everything else is air. For example, the tank at (0, −1, 0) is
                                // water while the cow pen at the same offset is grass. The ==
                                // comparisons work because the list holds these same BlockPos
                                // objects.
                                Block block = y <= (center == fishAt ? -2 : -1)
                                        ? (center == cowAt ? Blocks.GRASS_BLOCK : Blocks.STONE)
                                        : (side || y == 3 && center == zombieAt) ? Blocks.STONE
                                        : center == fishAt && y < 3 ? Blocks.WATER : Blocks.AIR;
                                level.setBlock(habitat.plot(center.offset(x, y, z)),
                                        block.defaultBlockState(), Block.UPDATE_CLIENTS);
                            }
                // Puts a light-emitting block inside the cow pen at pen level.
                level.setBlock(habitat.plot(cowAt.offset(1, 0, 1)), Blocks.SEA_LANTERN.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
                stage = 1;
                ticks = 0;
                return;
            }

            if (stage == 1) {
                Cow probe = EntityType.COW.create(level);
                Bat flying = EntityType.BAT.create(level);
                // A cow must be accepted at cowAt, which has grass beneath it, and rejected one
                // block higher where there is only air below. A bat must still be accepted at that
                // higher, unsupported spot.
                if (!HugeEcology.supportedSpawn(level, habitat, cowAt, probe)
                        || HugeEcology.supportedSpawn(level, habitat, cowAt.above(), probe)
                        || !HugeEcology.supportedSpawn(level, habitat, cowAt.above(), flying))
                    throw new IllegalStateException(
                            "Ground-spawn gate must reject air while retaining supported mobs and intentional flight");
                if (HugeEcology.eventSpawn(level, habitat, EntityType.COW, cowAt.above()) != null)
                    throw new IllegalStateException("Cow published over air");
                // Each missing mob is retried on every tick. After 400 ticks in this stage the
                // check fails with diagnostics showing the raw light level at cowAt and the block
                // under the cow.
                if (cow == null) cow = HugeEcology.spawn(level, player, habitat, EntityType.COW, cowAt);
                if (zombie == null) zombie = HugeEcology.spawn(level, player, habitat, EntityType.ZOMBIE, zombieAt);
                if (fish == null) fish = HugeEcology.spawn(level, player, habitat, EntityType.COD, fishAt);
                if (cow == null || zombie == null || fish == null) {
                    if (ticks > 400) throw new IllegalStateException(
                            "Native spawn failed: cow=" + cow
                                    + " zombie=" + zombie + " fish=" + fish
                                    + " light=" + new HabitatSpawnView(level, habitat).view()
                                    .getRawBrightness(cowAt, 0)
                                    + " cowfloor=" + level.getBlockState(habitat.plot(cowAt.below())));
                    return;
                }
                cowId = cow.getUUID();
                // Marked persistent so the mobs are not despawned while the later stages run.
                cow.setPersistenceRequired();
                zombie.setPersistenceRequired();
                fish.setPersistenceRequired();
                StellarAscent.LOGGER.info(
                        "ECOLOGY FIXTURE: real cow={}, zombie={}, cod={} spawned through vanilla predicates",
                        cowId, zombie.getUUID(), fish.getUUID());
                stage = 2;
                ticks = 0;
                return;
            }
            if (stage == 2) {
                // Removal is checked on every tick while the stage waits for 160 ticks in total.
                if (cow.isRemoved() || zombie.isRemoved() || fish.isRemoved())
                    throw new IllegalStateException("Native mob disappeared");
                if (ticks < 160) return;
                // The cow's current block, mapped back to source coordinates, must be within 2
                // blocks vertically of the spot where it spawned.
                BlockPos source = habitat.source(cow.position());
                if (Math.abs(source.getY() - cowAt.getY()) > 2)
                    throw new IllegalStateException("Cow fell through native terrain: " + source);
                // A tick count of at least 60 for each mob shows the entities are actually being
                // ticked.
                if (cow.tickCount < 60 || fish.tickCount < 60 || zombie.tickCount < 60)
                    throw new IllegalStateException("Mobs present but AI not ticking: "
                            + cow.tickCount + "/" + fish.tickCount + "/" + zombie.tickCount);
                // A save/load round trip of the ecology store must still hold the cow's UUID.
                CompoundTag saved = HugeEcology.Store.get(level).save(new CompoundTag(), level.registryAccess());
                if (!HugeEcology.Store.load(saved, level.registryAccess()).creatures.containsKey(cowId))
                    throw new IllegalStateException("Missing body-relative mob save");
                // Pages out the page under the cow. Stage 3 then expects the cow to come back as a
                // new entity.
                HugeEcology.pageLeaving(habitat.scene(), habitat.page(source.below()));
                stage = 3;
                ticks = 0;
                return;
            }
            if (stage == 3) {
                // Waits up to 200 ticks for an entity with the cow's UUID. It must be a different,
                // living instance, which proves the mob was really unloaded and reloaded.
                Entity restored = level.getEntity(cowId);
                if (restored == null) {
                    if (ticks > 200) throw new IllegalStateException("Cow did not restore");
                    return;
                }
                if (restored == cow || !restored.isAlive())
                    throw new IllegalStateException("Fixture did not unload/reload real mob");
                PlanetWeather.State weather = HugeWeather.sample(level, habitat, cowAt);
                // The weather sampled at home must have positive cloud cover and a finite
                // temperature.
                if (weather.clouds() <= 0.0 || !Double.isFinite(weather.temperature()))
                    throw new IllegalStateException("Missing home weather");
                BlockPos wet = fishAt.above(2);
                BlockPos roof = zombieAt.above(3);
                PlanetEnvironment profile = PlanetEnvironment.vanilla(17L);
                // The cold and warm profiles differ only in the second argument, 260.0 versus
                // 300.0.
                PlanetWeather.State cold = PlanetWeather.sample(profile, 260.0, 88487.0, 0.0, 88487.0, 0.0, 0.0,
                        0.8, true, 9000.0);
                PlanetWeather.State warm = PlanetWeather.sample(profile, 300.0, 88487.0, 0.0, 88487.0, 0.0, 0.0,
                        0.8, true, 9000.0);
                // Water placed at wet must remain water under the cold sample and also under the
                // warm one. Snow placed on top of the zombie pen's roof must turn to air under the
                // warm sample.
                level.setBlock(habitat.plot(wet), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                HugeWeather.applyPrecipitation(level, habitat, wet, cold);
                if (!level.getBlockState(habitat.plot(wet)).is(Blocks.WATER))
                    throw new IllegalStateException("Cold climate changed water into ice");
                HugeWeather.applyPrecipitation(level, habitat, wet, warm);
                if (!level.getBlockState(habitat.plot(wet)).is(Blocks.WATER))
                    throw new IllegalStateException("Loaded ice did not thaw");
                level.setBlock(habitat.plot(roof.above()), Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
                HugeWeather.applyPrecipitation(level, habitat, roof.above(), warm);
                if (!level.getBlockState(habitat.plot(roof.above())).isAir())
                    throw new IllegalStateException("Loaded snow did not melt");
                StellarAscent.LOGGER.info(
                        "ECOLOGY FIXTURE: actual collision/AI ticks; same-UUID body-relative reload; loaded-page weather {}",
                        weather);
                // The villager is spawned beside the cow with its AI turned off, so it stays next
                // to the bed. The bed's foot and head halves are placed one at a time, at cowAt
                // shifted one block north and then one more block north.
                Mob villager = HugeEcology.eventSpawn(level, habitat, EntityType.VILLAGER, cowAt.offset(-1, 0, 0));
                if (villager == null) throw new IllegalStateException("Native villager failed to spawn in pen");
                villager.setNoAi(true);
                villager.setPersistenceRequired();
                BlockPos bed = cowAt.offset(0, 0, -1);
                level.setBlock(habitat.plot(bed), Blocks.RED_BED.defaultBlockState(), Block.UPDATE_CLIENTS, 0);
                level.setBlock(habitat.plot(bed.north()), Blocks.RED_BED.defaultBlockState()
                        .setValue(BedBlock.PART, BedPart.HEAD), Block.UPDATE_CLIENTS, 0);
                player.setGameMode(GameType.CREATIVE);
                // Stage 3 does not return here, so stage 4 runs in this same tick with ticks at 0.
                stage = 4;
                ticks = 0;
            }
            if (stage == 4) {
                // Each special spawn is attempted on every tick until it succeeds. A phantom
                // counts once one appears among the habitat's residents, and the trader counts
                // once trader() returns true.
                if (!phantomChecked) {
                    HugeSpecialSpawns.phantoms(level, habitat, player, 1);
                    phantomChecked = HugeEcology.residents(habitat).stream()
                            .anyMatch(mob -> mob instanceof Phantom);
                }
                if (!traderChecked) traderChecked = HugeSpecialSpawns.trader(level, habitat, player);
                // The condition ticks > 25 fails on the fall-through tick. The next stage-4 pass
                // happens only after the 80-tick wait, so the raid is created on the first pass
                // after that wait.
                if (raid == null && ticks > 25) {
                    if (!level.isVillage(player.blockPosition()))
                        throw new IllegalStateException("Real villager and bed did not form a surface village");
                    // Gives the player a raid omen lasting 1 200 ticks and starts a raid at the
                    // player's position. The raid must report itself as managed through
                    // PlanetRaid, and that flag must survive a save followed by reconstruction
                    // from the tag.
                    player.addEffect(new MobEffectInstance(MobEffects.RAID_OMEN, 1_200));
                    raid = level.getRaids().createOrExtendRaid(player, player.blockPosition());
                    if (raid == null || !((PlanetRaid) raid).stellarAscent$managed())
                        throw new IllegalStateException("Native Raid was not created on Aster");
                    CompoundTag saved = raid.save(new CompoundTag());
                    if (!((PlanetRaid) new Raid(level, saved)).stellarAscent$managed())
                        throw new IllegalStateException("Raid body persistence failed");
                }
                // The check passes only when the raid has living raiders and both the phantom and
                // the trader have been seen.
                if (raid != null && raid.getTotalRaidersAlive() > 0
                        && phantomChecked && traderChecked) {
                    passed = true;
                    StellarAscent.LOGGER.info(
                            "ECOLOGY FIXTURE PASSED: native wildlife/persistence/weather, real phantom and wandering trader, native Raid wave with {} raiders and body-relative save",
                            raid.getTotalRaidersAlive());
                }
                // Fails if the conditions are still unmet after 1 000 ticks in this stage,
                // reporting what had been achieved so far.
                if (ticks > 1_000) throw new IllegalStateException("Special spawns failed: phantom="
                        + phantomChecked + " trader=" + traderChecked + " raid=" + raid + " waves="
                        + (raid == null ? 0 : raid.getGroupsSpawned()));
            }
        } catch (Throwable throwable) {
            // Any throwable is stored in failure, which also stops every later run.
            failure = throwable;
            StellarAscent.LOGGER.error("ECOLOGY FIXTURE FAILED", throwable);
        }
    }
}
