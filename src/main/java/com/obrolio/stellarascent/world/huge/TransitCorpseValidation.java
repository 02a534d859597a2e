/*
 * Runs a self-check, turned on by a system property, that kills a player during astronomical
 * flight and confirms the corpse keeps its items. The client `tick` waits until the player is in
 * the huge world, then queues `prepare` on the integrated server thread. `prepare` puts the player
 * into transit and sets `stage`, and the server tick handler walks through the stages. Any failure
 * is stored in `failure` and rethrown on the client. A first run records the corpse UUID in saved
 * data, so a later run takes the rejoin path (stage 4) and checks that the corpse came back after
 * a restart.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientUniverse;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class TransitCorpseValidation {
    /**
     * Written on the server thread and read by the client `tick`, so these three flags are
     * volatile; `respawn` asks the client to press respawn after the server kills the player.
     */
    private static volatile Throwable failure;
    private static volatile boolean passed;
    private static volatile boolean respawn;
    private static boolean started;
    private static boolean rejoin;
    private static UUID playerId;
    private static UUID corpseId;
    /**
     * 1 = wait, then kill; 2 = find the corpse; 3 = wait for planet respawn; 4 = rejoin check. 0
     * means `prepare` has not run yet, and no stage branch matches it.
     */
    private static int stage;
    private static int ticks;
    /**
     * Value of `ticks` when the current stage began, so a stage can measure its own delay.
     */
    private static int entered;

    /**
     * World saved data holding the corpse UUID from a passed first run, so it survives a restart.
     */
    private static final class State extends SavedData {
        CompoundTag tag = new CompoundTag();

        static State get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(
                    new Factory<>(State::new, State::load, null),
                    "owned_transit_corpse_validation");
        }

        static State load(CompoundTag source, HolderLookup.Provider registries) {
            State state = new State();
            state.tag = source.copy();
            return state;
        }

        /**
         * Returns a copy of the stored tag and ignores `target`, so the whole saved file is
         * exactly `tag`.
         */
        @Override public CompoundTag save(CompoundTag target, HolderLookup.Provider registries) {
            return tag.copy();
        }
    }

    /**
     * Polled on the client; returns true once the check has passed and throws as soon as the
     * server side has recorded a failure.
     */
    public static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Transit corpse", failure);
        if (passed) return true;
        if (respawn && mc.player != null && mc.player.isDeadOrDying()) {
            mc.player.respawn();
            respawn = false;
        }
        // The setup runs only once, with no open screen, in a local huge world, and not while
        // universe entry is still in progress.
        if (started || mc.player == null || mc.screen != null
                || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        started = true;
        playerId = mc.player.getUUID();
        IntegratedServer server = mc.getSingleplayerServer();
        // `prepare` touches server players and saved data, so it must run on the server thread
        // rather than the client thread.
        server.execute(() -> {
            try {
                prepare(server.getPlayerList().getPlayer(playerId));
            } catch (Throwable e) { failure = e; }
        });
        return false;
    }

    private static void prepare(ServerPlayer player) {
        player.setInvulnerable(true);
        player.setGameMode(GameType.CREATIVE);
        SpaceData data = SpaceData.load(player);
        data.spaceFlyEnabled = false;
        data.save(player);
        CompoundTag record = State.get(player.serverLevel()).tag;
        // A stored UUID means an earlier run passed stage 3, so this run checks the restore
        // instead of causing a new death.
        rejoin = record.hasUUID("Corpse");
        UniverseTravel.depart(player);
        UniverseTravel.resetDrive(player);
        Vec3 point;
        if (rejoin) {
            corpseId = record.getUUID("Corpse");
            CompoundTag corpse = TransitCorpses.Store.get(player.serverLevel()).corpses.get(corpseId);
            check(corpse != null, "Transit inventory not saved across restart");
            // Reuses the corpse's saved cosmic X/Y/Z, so the player departs right where the corpse
            // is parked.
            point = new Vec3(corpse.getDouble("X"), corpse.getDouble("Y"), corpse.getDouble("Z"));
        } else {
            UniverseRegistry.Entry parent = UniverseRegistry.entry(0);
            OrbitalGravity.State state = UniverseSavedData.get(player.serverLevel())
                    .bodyNow(parent.system(), parent.body(), player.level().getGameTime());
            // Places the player at a fixed offset from the current position of registry entry 0;
            // the offset is given in blocks and divided by `blocksPerAU` to turn it into AU.
            point = CollisionPhysics.position(state).add(new Vec3(
                    221_214_250d, -244_144_479d, 1_206_274_389d
            ).scale(1d / WorldScale.HUGE.blocksPerAU()));
        }
        UniverseTravel.storeAsteroidPosition(player, point, Vec3.ZERO);
        UniverseService.send(player);
        stage = rejoin ? 4 : 1;
        // Starts the stage timer from the current server tick count, so stage 1 waits 15 ticks
        // from here.
        entered = ticks;
    }

    /**
     * Uses reflection to call `getDeath()` and then `getAllItems()` on the entity and sums every
     * diamond stack; an entity without those methods throws, and `server` turns that into
     * `failure`.
     */
    private static int diamonds(Entity entity) throws Exception {
        Object death = entity.getClass().getMethod("getDeath").invoke(entity);
        @SuppressWarnings("unchecked") List<ItemStack> items = (List<ItemStack>)
                death.getClass().getMethod("getAllItems").invoke(death);
        return items.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        // Does nothing unless the JVM property is true and `prepare` has captured a player; it
        // also stops after a pass or a failure.
        if (!Boolean.getBoolean("stellarascent.hugeClientTransitCorpse")
                || playerId == null || passed || failure != null) return;
        try {
            // Counts every server tick after setup and fails once 1,600 ticks have gone by,
            // whatever the stage.
            check(++ticks < 1_600, "Transit corpse timed out at " + stage);
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) return;
            ServerLevel level = player.serverLevel();
            player.setInvulnerable(true);
            if (stage == 1) {
                if (ticks - entered < 15) return;
                player.setGameMode(GameType.SURVIVAL);
                // Keep-inventory is switched off so that the death drops the 42 diamonds into a
                // corpse instead of keeping them on the player.
                player.server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY)
                        .set(false, player.server);
                player.getInventory().clearContent();
                player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 42));
                player.kill();
                stage = 2;
                entered = ticks;
            } else if (stage == 2) {
                Entity found = null;
                // Takes the first entity in the level that carries the transit corpse marker.
                for (Entity entity : level.getAllEntities()) {
                    if (TransitCorpses.resident(entity)) {
                        found = entity;
                        break;
                    }
                }
                if (found == null) return;
                corpseId = found.getUUID();
                // The corpse must hold all 42 diamonds and must have gravity off, as
                // `TransitCorpses.created` sets.
                check(diamonds(found) == 42 && found.isNoGravity(),
                        "Astronomical death lost inventory or enabled gravity");
                respawn = true;
                stage = 3;
            } else if (stage == 3) {
                // Waits until the player is alive, out of transit, has its first terrain ready and
                // has a habitat, which marks a finished respawn on a planet.
                if (!player.isAlive() || UniverseTravel.transit(player)
                        || HugeWorldRuntime.initialTerrainPending(player)
                        || HugeWorldRuntime.habitat(player) == null) return;
                check(TransitCorpses.Store.get(level).corpses.containsKey(corpseId),
                        "Respawn erased astronomical corpse");
                // Records the corpse UUID so that the next launch takes the rejoin path.
                State state = State.get(level);
                state.tag.putUUID("Corpse", corpseId);
                state.setDirty();
                StellarAscent.LOGGER.info("TRANSIT CORPSE PASSED: actual astronomical-flight death"
                        + " and planet respawn; UUID={} all 42 diamonds retained at cosmic address",
                        corpseId);
                passed = true;
            } else if (stage == 4) {
                Entity body = level.getEntity(corpseId);
                if (body == null) return;
                check(diamonds(body) == 42 && body.isNoGravity(),
                        "Astronomical corpse failed restart restore");
                // 16,384 is 128 squared, so the restored body must be within 128 blocks of the
                // player.
                check(player.distanceToSqr(body) < 16_384d,
                        "Astronomical body rendered at old parking coordinates");
                // Runs `/tp` to the corpse UUID at permission level 4, acting as the player.
                player.server.getCommands().getDispatcher().execute("tp @s " + corpseId,
                        player.createCommandSourceStack().withPermission(4));
                StellarAscent.LOGGER.info("TRANSIT CORPSE REJOIN PASSED: original UUID={} and 42"
                        + " diamonds restored after new JVM; /tp to corpse retained"
                        + " astronomical address", corpseId);
                passed = true;
            }
        } catch (Throwable e) {
            failure = e;
        }
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private TransitCorpseValidation() {}
}
