/*
 * Checks, in a client run with an integrated server, that encounter blocks written straight into
 * native terrain-page NBT are ticked by the world's own logic. The client tick method, called from
 * outside, reports progress: it rethrows any stored failure and returns true once the test has
 * passed. It starts setup once on the server thread after the local player has settled in a huge
 * world. Setup clears a grass pad and restores a kraken spawner into the page, and the server
 * post-tick handler then runs a staged state machine. Stage 0 checks and kills the spawned
 * pirates, and stage 1 waits for the kraken and discards it. It then installs a walled-off trial
 * spawner and checks player detection, mob spawn, tracking, death and the key reward, first for a
 * normal trial and then for an ominous one. The two volatile flags carry the result from the
 * server thread to the client thread, and the shared tick counter limits the whole run to 1600
 * server ticks.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientUniverse;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawnerState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class RestoredEncounterValidation {
    /**
     * Volatile because both are written on the server thread and read by the client-side tick
     * method.
     */
    private static volatile Throwable failure;
    private static volatile boolean passed;
    private static boolean started, ominous, wallRemoved;
    private static ServerPlayer player;
    private static BlockPos source, plot;
    /**
     * ticks counts server ticks since setup, entered is the tick at which the current stage began,
     * aliveTicks counts how long the trial mob has been kept alive, and piratesSpawned is kept for
     * the final log.
     */
    private static int ticks, stage, entered, aliveTicks, piratesSpawned;
    private static Entity trialMob;

    public static boolean tick(Minecraft mc) {
        // A failure from either thread is rethrown on the client, wrapped, on the next call.
        if (failure != null) throw new IllegalStateException("Restored encounters", failure);
        if (passed) return true;
        // started makes setup happen only once, and only after the player exists, no screen is
        // open, the huge world is local and no universe entry is in progress.
        if (!started && mc.player != null && mc.screen == null && ClientHugeWorld.local()
                && !ClientUniverse.entering()) {
            started = true;
            var server = mc.getSingleplayerServer();
            var id = mc.player.getUUID();
            // Setup changes server state, so it is queued on the server thread; any exception is
            // stored in failure rather than lost.
            server.execute(() -> {
                try { prepare(server.getPlayerList().getPlayer(id)); } catch (Throwable e) { failure = e; }
            });
        }
        return false;
    }

    private static void prepare(ServerPlayer p) throws Exception {
        check(Boolean.getBoolean("stellarascent.hugeClientValidation")
                && Boolean.getBoolean("stellarascent.hugeClientRestoredEncounters"), "Not an owned fixture");
        player = p;
        SpaceData data = SpaceData.load(p);
        // Space flight and normal flight are turned off and survival mode is set, so the player
        // stands on the pad as an ordinary player would; invulnerability keeps the encounter mobs
        // from ending the run.
        data.spaceFlyEnabled = false;
        data.save(p);
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        p.setGameMode(GameType.SURVIVAL);
        p.setInvulnerable(true);
        // Turns mob spawning on and sets the difficulty to normal so that the encounter spawners
        // are allowed to act.
        p.server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING)
                .set(true, p.server);
        p.server.setDifficulty(Difficulty.NORMAL, true);
        var h = HugeWorldRuntime.habitat(p);
        check(h != null, "No current habitat");
        // source is a spot three blocks east of the player in the habitat's source coordinates,
        // and plot is where that spot is stored in the level.
        source = h.source(p.position()).east(3);
        plot = h.plot(source);
        // Flat grass pad with clear air above around the fixture
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = -1; y <= 4; y++)
            p.serverLevel().setBlock(plot.offset(x, y, z), y < 0 ? Blocks.GRASS_BLOCK.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), 3);

        // The kraken spawner is looked up by registry id and placed with its default block-entity
        // data, since the extra tag is empty.
        BlockState state = ((Block) BuiltInRegistries.BLOCK.get(ResourceLocation.parse("block_factorys_bosses:kraken_spawner")))
                .defaultBlockState();
        restore(h, state, new CompoundTag());
        // Marks the end of setup, which starts the 30-tick grace period used in stage 0.
        entered = ticks;
    }

    // Writes the block and its block entity straight into the native terrain page and reinstalls it
    private static void restore(HugeWorldRuntime.Habitat h, BlockState state, CompoundTag extra) throws Exception {
        // The page that holds source must be resident, because the edit works on a snapshot of
        // that page.
        PageKey key = h.page(source);
        check(h.loaded(source), "Fixture page is not resident");
        NativePagePalettes palettes = new NativePagePalettes(player.serverLevel().registryAccess());
        CompoundTag page = NativeTerrainPage.decode(h.scene().snapshot(key));
        LevelChunkSection section = palettes.decode(page);
        // Section-local coordinates use floorMod so negative positions wrap correctly, for example
        // x = -3 gives 13.
        int x = Math.floorMod(source.getX(), 16), y = Math.floorMod(source.getY(), 16),
                z = Math.floorMod(source.getZ(), 16);
        section.setBlockState(x, y, z, state);
        BlockEntity be = ((EntityBlock) state.getBlock()).newBlockEntity(plot, state);
        // The new block entity is built at the plot position and saved with full metadata; the
        // extra tag is merged over it, so trial configuration overrides the defaults.
        CompoundTag tag = be.saveWithFullMetadata(player.serverLevel().registryAccess());
        tag.merge(extra);
        // Block-entity entries in the page are keyed by section-local coordinates, so the absolute
        // position written by the save is overwritten.
        tag.putInt("x", x); tag.putInt("y", y); tag.putInt("z", z);
        ListTag entries = page.getList("block_entities", Tag.TAG_COMPOUND);
        // Any existing entry at the same local cell is dropped first, so the page never holds two
        // block entities for one block.
        entries.removeIf(raw -> {
            CompoundTag at = (CompoundTag) raw;
            return at.getInt("x") == x && at.getInt("y") == y && at.getInt("z") == z;
        });
        entries.add(tag);
        page.put("block_entities", entries);
        h.scene().remove(key);
        // The page is re-encoded from the edited section and tag list and installed in place of
        // the removed one; if install returns false, the test fails.
        check(h.scene().install(key, NativeTerrainPage.encode(palettes.encode(section, page))),
                "Could not restore native page");
        h.scene().flushPackets(128);
    }

    private static void trial(HugeWorldRuntime.Habitat h, boolean evil) throws Exception {
        ominous = evil;
        wallRemoved = false;
        CompoundTag tag = new CompoundTag();
        CompoundTag config = new CompoundTag();
        // A one-mob configuration: spawn range 2, one total and one simultaneous mob, no extra
        // mobs per player, one tick between spawns, and a cow with no AI that is invulnerable, so
        // it stays put until killed.
        config.putInt("spawn_range", 2);
        config.putFloat("total_mobs", 1);
        config.putFloat("simultaneous_mobs", 1);
        config.putFloat("total_mobs_added_per_player", 0);
        config.putFloat("simultaneous_mobs_added_per_player", 0);
        config.putInt("ticks_between_spawn", 1);
        CompoundTag spawn = new CompoundTag(); CompoundTag mob = new CompoundTag();
        mob.putString("id", "minecraft:cow"); mob.putBoolean("NoAI", true); mob.putBoolean("Invulnerable", true);
        spawn.put("entity", mob);
        CompoundTag potential = new CompoundTag(); potential.putInt("weight", 1); potential.put("data", spawn);
        ListTag potentials = new ListTag(); potentials.add(potential);
        config.put("spawn_potentials", potentials);
        CompoundTag loot = new CompoundTag(); loot.putInt("weight", 1);
        loot.putString("data", "minecraft:spawners/trial_chamber/key");
        ListTag tables = new ListTag(); tables.add(loot); config.put("loot_tables_to_eject", tables);
        // The ominous configuration is an exact copy, so only the block's OMINOUS property decides
        // which one runs; a cooldown of 36000 ticks keeps the spawner in cooldown long after the
        // reward is given.
        tag.put("normal_config", config); tag.put("ominous_config", config.copy()); tag.putInt("target_cooldown_length", 36000);
        restore(h, Blocks.TRIAL_SPAWNER.defaultBlockState().setValue(TrialSpawnerBlock.STATE, TrialSpawnerState.WAITING_FOR_PLAYERS)
                .setValue(TrialSpawnerBlock.OMINOUS, evil), tag);
        // Resets the per-trial counters and sends the state machine to stage 2.
        entered = ticks; stage = 2; aliveTicks = 0; trialMob = null;
        // Stone wall between player and spawner; the spawner must not activate until it is removed
        for (int z = -2; z <= 2; z++) for (int y = 0; y <= 3; y++)
            player.serverLevel().setBlock(plot.offset(-1, y, z), Blocks.STONE.defaultBlockState(), 3);
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        // Does nothing until the client side has started setup and prepare has set the player, and
        // nothing after a pass or a failure.
        if (!Boolean.getBoolean("stellarascent.hugeClientRestoredEncounters") || player == null || passed
                || failure != null) return;
        try {
            // ticks is never reset between stages, so 1600 is a budget for the whole run.
            check(++ticks < 1600, "Automatic encounter timed out at " + stage);
            var h = HugeWorldRuntime.habitat(player);
            if (h == null) return;
            // plot is recomputed from source on every tick, so each check uses the habitat's
            // current mapping.
            plot = h.plot(source);
            if (ticks % 100 == 0) StellarAscent.LOGGER.info(
                    "RESTORED ENCOUNTER WAIT: stage={} ticks={} ominous={} block={}",
                    stage, ticks, ominous, player.serverLevel().getBlockState(plot));
        if (stage == 0) {
            BlockEntity be = player.serverLevel().getBlockEntity(plot);
            // The kraken spawner's private pirateList holds the UUIDs of its live pirates; an
            // empty list means none have spawned yet.
            Field field = be.getClass().getDeclaredField("pirateList");
            field.setAccessible(true);
            List<?> ids = (List<?>) field.get(be);
            if (ids.isEmpty()) return;
            // For the first 30 ticks of the stage it waits until every listed id resolves to a
            // loaded entity; after that, any id still missing fails the check below.
            if (ticks - entered < 30 && ids.stream().anyMatch(id -> player.serverLevel().getEntity((UUID) id) == null)) return;
            piratesSpawned = ids.size();
            check(piratesSpawned > 1, "Only part of the ship encounter spawned");
            // The loop iterates over a copy because each kill is expected to remove that pirate's
            // id from the live list, which is then required to be empty.
            for (Object id : List.copyOf(ids)) {
                Entity pirate = player.serverLevel().getEntity((UUID) id);
                // 128 * 128 compares squared distance, so each pirate must be within 128 blocks of
                // the player.
                check(pirate instanceof LivingEntity
                        && pirate.distanceToSqr(player) < 128 * 128,
                        "Pirate spawned outside its ship scene: id=" + id + " entity=" + pirate
                                + " player=" + player.position() + " plot=" + plot);
                check(NativeKrakenEncounter.spawner(player.serverLevel(), pirate).equals(plot),
                        "Pirate spawner binding lost");
                ((LivingEntity) pirate).hurt(
                        player.damageSources().genericKill(), Float.MAX_VALUE);
            }
            check(ids.isEmpty(), "Real pirate deaths not recorded");
            stage = 1; entered = ticks;
        } else if (stage == 1) {
            // The kraken is found among the habitat's resident mobs by registry id; the stage
            // simply waits until one appears.
            Mob boss = HugeEcology.residents(h).stream()
                    .filter(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString()
                            .equals("block_factorys_bosses:kraken"))
                    .findFirst().orElse(null);
            if (boss == null) return;
            check(boss.distanceToSqr(player) < 128 * 128, "Kraken spawned outside ship");
            // The boss is discarded rather than killed before the normal trial is installed.
            boss.discard();
            StellarAscent.LOGGER.info("RESTORED PIRATE TICKING PASSED: {} pirates and subsequent Kraken, original world tickers only, no manual spawner invocation", piratesSpawned);
            trial(h, false);
        } else if (stage == 2) {
            TrialSpawnerBlockEntity be = (TrialSpawnerBlockEntity) player.serverLevel().getBlockEntity(plot);
            TrialSpawner spawner = be.getTrialSpawner();
            if (!wallRemoved) {
                // While the wall stands, the spawner must stay waiting; after 60 ticks the wall is
                // cleared and this check stops.
                check(spawner.getState() == TrialSpawnerState.WAITING_FOR_PLAYERS,
                        "Trial activated through a real wall");
                if (ticks - entered < 60) return;
                for (int z = -2; z <= 2; z++) for (int y = 0; y <= 3; y++)
                    player.serverLevel().setBlock(plot.offset(-1, y, z), Blocks.AIR.defaultBlockState(), 3);
                wallRemoved = true;
            }
            CompoundTag data = be.saveWithFullMetadata(player.registryAccess());
            // Spawned mob UUIDs are read from the block entity's saved NBT; the stage waits until
            // at least one is listed.
            var mobs = data.getList("current_mobs", Tag.TAG_INT_ARRAY);
            if (mobs.isEmpty()) return;
            trialMob = player.serverLevel().getEntity(NbtUtils.loadUUID(mobs.getFirst()));
            // A squared distance under 24 * 24 shows the mob appeared near the player rather than
            // at a distant storage position.
            check(trialMob != null && trialMob.distanceToSqr(player) < 24 * 24,
                    "Trial mob spawned in storage coordinates");
            check(spawner.isOminous() == ominous, "Wrong trial configuration selected");
            stage = 3; entered = ticks;
        } else if (stage == 3) {
            TrialSpawnerBlockEntity be = (TrialSpawnerBlockEntity) player.serverLevel().getBlockEntity(plot);
            // Every tick the spawner must still count its mob as alive; the mob is kept for 15
            // ticks, or 180 for the ominous trial, before it is killed.
            check(!be.getTrialSpawner().getData().haveAllCurrentMobsDied(),
                    "Live trial mob lost to plot/scene distance check");
            if (++aliveTicks < (ominous ? 180 : 15)) return;
            ((LivingEntity) trialMob).hurt(
                    player.damageSources().genericKill(), Float.MAX_VALUE);
            stage = 4; entered = ticks;
        } else if (stage == 4) {
            TrialSpawnerBlockEntity be = (TrialSpawnerBlockEntity) player.serverLevel().getBlockEntity(plot);
            // Waits until the spawner reaches cooldown, which follows the death of its only mob.
            if (be.getTrialSpawner().getState() != TrialSpawnerState.COOLDOWN) return;
            // Looks for trial key items in a box that reaches 24 blocks from the player in each
            // direction.
            var keys = player.serverLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(player.position(), player.position()).inflate(24),
                    i -> i.getItem().is(Items.TRIAL_KEY));
            check(!keys.isEmpty(), "Trial rewards did not reach the planet scene");
            // The keys are removed so that the ominous round's check cannot count keys left over
            // from the normal round.
            keys.forEach(Entity::discard);
            StellarAscent.LOGGER.info("RESTORED TRIAL TICKING PASSED: ominous={} eligible player detection, actual mob spawn/tracking/death, key reward in scene and cooldown", ominous);
            // The normal trial leads to the ominous one; the ominous pass ends the whole test.
            if (!ominous) {
                trial(h, true);
            } else {
                passed = true;
                StellarAscent.LOGGER.info("RESTORED ENCOUNTERS PASSED: pirates={}, normal and ominous trials; all restored from native page NBT and driven by original automatic tickers", piratesSpawned);
            }
        }
        } catch (Throwable e) {
            failure = e;
        }
    }

    /**
     * Throws on a false condition; both callers catch the throw and store it in failure.
     */
    private static void check(boolean okay, String detail) {
        if (!okay) throw new IllegalStateException(detail);
    }

    private RestoredEncounterValidation() {}
}
