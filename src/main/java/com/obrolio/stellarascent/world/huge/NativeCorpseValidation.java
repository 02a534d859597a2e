/*
 * Runs a scripted check, spread over the client and the integrated server, that a player's death
 * body survives respawn, terrain paging and a later rejoin with its items intact. The client-side
 * tick starts the run once the player is settled in a local huge world, then hands setup to the
 * server thread. Setup puts 42 diamonds in the inventory and kills the player. The server tick
 * handler then advances a stage counter through body detection, respawn, eviction and reinstall of
 * the page under the body, and a persisted checkpoint. Static flags carry results and requests
 * between the two threads: failure, passed and respawn.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientUniverse;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class NativeCorpseValidation {
    /**
     * Written by code on the server thread and read by the client tick, which rethrows it wrapped,
     * so the test fails where the client drives it.
     */
    private static volatile Throwable failure;
    /**
     * passed is set by the server and polled by the client; respawn is a request from server stage
     * 1 that the client carries out and then clears.
     */
    private static volatile boolean passed, respawn;
    /**
     * started makes the run launch only once. visibilityRequired is set only in stage 4, so after
     * the absence, recovery and rejoin runs tick returns true at once.
     */
    private static boolean started, visibilityRequired;
    /**
     * ticks counts active server ticks and entered records ticks at the last stage change, so a
     * stage can wait a fixed delay such as 45 ticks. Stage goes 1 after death, 2 after the body is
     * found, 3 after eviction and 4 after reinstall; 5 marks a rejoin run.
     */
    private static int visibilityTicks, stage, ticks, entered;
    private static UUID playerId, corpseId;
    /**
     * deathPoint is held in the planet body frame rather than scene coordinates, so it stays
     * comparable after respawn or paging shifts the scene.
     */
    private static Vector3d deathPoint; private static int planet; private static byte[] pageBytes; private static PageKey page;

    /**
     * Returns true once the test is finished on the client side and false while it should be
     * called again.
     */
    public static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Corpse compatibility validation", failure);
        if (passed) {
            if (!visibilityRequired) return true;
            // Fails on the 200th call if the restored body has not shown up among rendered
            // entities.
            check(++visibilityTicks < 200, "Restored corpse never became visible on the client");
            for (var e : mc.level.entitiesForRendering())
                if (e.getUUID().equals(corpseId)) {
                    check(e instanceof NativeCorpseBody body && body.stellarAscent$planetCorpse(), "Client missed synced planet identity");
                    StellarAscent.LOGGER.info("CORPSE CLIENT VISIBILITY PASSED: restored UUID={} is tracked and has synced planet identity", corpseId);
                    return true;
                }
            return false;
        }
        // The respawn call has to come from the client player, so the server only raises a flag
        // and the client answers it here.
        if (respawn && mc.player != null && mc.player.isDeadOrDying()) { mc.player.respawn(); respawn = false; }
        if (CorpseRecoveryValidation.respawn && mc.player != null && mc.player.isDeadOrDying()) { mc.player.respawn(); CorpseRecoveryValidation.respawn = false; }
        // Waits until a player exists, no screen is open, the world is a local huge world and no
        // universe entry is in progress.
        if (started || mc.player == null || mc.screen != null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        started = true; playerId = mc.player.getUUID();
        IntegratedServer server = mc.getSingleplayerServer();
        // Exceptions from setup are stored in failure because they cannot reach the client thread
        // directly.
        server.execute(() -> { try { prepare(server.getPlayerList().getPlayer(playerId)); } catch (Throwable t) { failure = t; } });
        return false;
    }

    private static void prepare(ServerPlayer p) throws Exception {
        check(Boolean.getBoolean("stellarascent.hugeClientValidation") && Boolean.getBoolean("stellarascent.hugeClientCorpse"), "Not an owned fixture");
        commandPermissions(p);
        // The recovery variant takes over setup entirely and skips the rest of this method.
        if (Boolean.getBoolean("stellarascent.hugeClientCorpseRecovery")) { CorpseRecoveryValidation.prepare(p); return; }
        if (Boolean.getBoolean("stellarascent.hugeClientCorpseAbsent")) {
            check(!ModList.get().isLoaded("corpse"), "Absence test still loaded Corpse");
            StellarAscent.LOGGER.info("OPTIONAL CORPSE ABSENCE PASSED: planet join and operator commands with no Corpse mod installed");
            passed = true; return;
        }
        var state = State.get(p.serverLevel());
        // A stored checkpoint means this is the rejoin run: skip straight to verifying the restored body
        if (state.tag.hasUUID("Corpse")) { corpseId = state.tag.getUUID("Corpse"); planet = state.tag.getInt("Planet"); deathPoint = new Vector3d(state.tag.getDouble("X"), state.tag.getDouble("Y"), state.tag.getDouble("Z")); stage = 5; return; }
        // Survival mode, no space flight and keepInventory off make the kill a real death whose
        // inventory ends up in a body.
        p.setGameMode(GameType.SURVIVAL); var data = SpaceData.load(p); data.spaceFlyEnabled = false; data.save(p);
        p.getAbilities().flying = false; p.onUpdateAbilities();
        p.server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(false, p.server);
        // The stack of 42 is the exact count every later stage checks for.
        p.getInventory().clearContent(); p.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 42));
        var h = HugeWorldRuntime.habitat(p); check(h != null, "Missing death habitat");
        // stage=1 together with entered=ticks hands control to the server tick handler.
        planet = h.planet(); deathPoint = h.frame().sceneToBody(vector(p.position())); p.kill(); stage = 1; entered = ticks;
    }

    /**
     * A node counts as owned if its own command or any descendant's command class lies in the
     * mod's package, so literal roots whose executors sit only on child nodes are still counted.
     */
    private static boolean owned(CommandNode<CommandSourceStack> node) {
        if (node.getCommand() != null && node.getCommand().getClass().getName().startsWith("com.obrolio.stellarascent.")) return true;
        for (var child : node.getChildren()) if (owned(child)) return true;
        return false;
    }

    private static void commandPermissions(ServerPlayer p) {
        var roots = p.server.getCommands().getDispatcher().getRoot().getChildren().stream().filter(NativeCorpseValidation::owned).toList();
        // Requires at least 30 owned roots, and every one must reject permission levels 0 and 1
        // and accept levels 2 and 4.
        check(roots.size() >= 30, "Command audit missed roots: " + roots.size());
        for (var root : roots) for (int level : new int[]{ 0, 1, 2, 4 })
            check(root.canUse(p.createCommandSourceStack().withPermission(level)) == (level >= 2),
                "Wrong permission " + level + " for /" + root.getName());
        StellarAscent.LOGGER.info("OPERATOR COMMANDS PASSED: {} actual registered roots/aliases reject levels 0/1 and permit levels 2/4: {}", roots.size(),
            roots.stream().map(CommandNode::getName).toList());
    }

    /**
     * Reads the body's contents by reflection through getDeath and getAllItems and sums every
     * diamond stack. It throws if those methods are absent.
     */
    private static int diamonds(Entity corpse) throws Exception {
        var death = corpse.getClass().getMethod("getDeath").invoke(corpse);
        var items = (List<ItemStack>) death.getClass().getMethod("getAllItems").invoke(death);
        return items.stream().filter(s -> s.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * A body is recognised either by the entity type's short name or by the exact class name,
     * whichever matches.
     */
    private static List<Entity> corpses(ServerLevel level) {
        var result = new ArrayList<Entity>();
        for (var e : level.getAllEntities())
            if (e.getType().toShortString().equals("corpse") || e.getClass().getName().equals("de.maxhenkel.corpse.entities.CorpseEntity"))
                result.add(e);
        return result;
    }

    @SubscribeEvent public static void server(ServerTickEvent.Post event) {
        // Does nothing unless the corpse property is set, the client has started the run and no
        // result has been recorded yet.
        if (!Boolean.getBoolean("stellarascent.hugeClientCorpse") || playerId == null || passed || failure != null) return;
        try {
            // The whole test fails after 1800 active server ticks, and the message names the stage
            // it was stuck in.
            check(++ticks < 1800, "Corpse test timed out at " + stage);
            var p = event.getServer().getPlayerList().getPlayer(playerId); if (p == null) return;
            var level = p.serverLevel();
            if (Boolean.getBoolean("stellarascent.hugeClientCorpseRecovery")) { passed = CorpseRecoveryValidation.tick(p); return; }
            if (stage == 1) {
                // Stage 1 waits for the body to appear. It then requires exactly one body, planet
                // ownership, all 42 diamonds and a position within 1 block of the death point, and
                // finally asks the client to respawn.
                var bodies = corpses(level); if (bodies.isEmpty()) return;
                check(bodies.size() == 1, "Death created duplicate bodies");
                var c = bodies.getFirst(); corpseId = c.getUUID();
                check(NativeCorpses.resident(c), "Death body has no planet ownership");
                check(diamonds(c) == 42, "Inventory missing at real death");
                var h = HugeWorldRuntime.habitat(p); check(h.frame().sceneToBody(vector(c.position())).distance(deathPoint) < 1.0, "Corpse moved from death site");
                respawn = true; stage = 2; entered = ticks;
            } else if (stage == 2) {
                // Each wait returns early without advancing, so the stage is retried next tick
                // until the player is alive, the terrain is loaded and the body entity is present.
                if (!p.isAlive() || p.isDeadOrDying() || HugeWorldRuntime.initialTerrainPending(p)) return;
                var h = HugeWorldRuntime.habitat(p); if (h == null) return;
                var c = level.getEntity(corpseId); if (c == null) return;
                check(diamonds(c) == 42, "Respawn lost corpse items");
                check(h.frame().sceneToBody(vector(c.position())).distance(deathPoint) < 2.0, "Respawn left body in old scene coordinates");
                // After the checks pass, the stage still waits 45 ticks from its start before
                // evicting terrain.
                if (ticks - entered < 45) return;
                // Evict the page under the body, keeping its bytes so it can be reinstalled later
                page = h.page(h.source(c.position()).below()); pageBytes = h.scene().snapshot(page); h.scene().remove(page);
                // Removing the page must also park the body entity, so it reads as removed
                // straight afterwards.
                check(c.isRemoved(), "Corpse not parked before its terrain was evicted");
                stage = 3; entered = ticks;
            } else if (stage == 3) {
                if (ticks - entered < 5) return;
                var h = HugeWorldRuntime.habitat(p); if (h == null) return;
                // Reinstalls the saved bytes only if the page is not already back, then flushes up
                // to 128 packets.
                if (!h.scene().contains(page)) check(h.scene().install(page, pageBytes), "Could not restore corpse floor page");
                h.scene().flushPackets(128); stage = 4; entered = ticks;
            } else if (stage == 4 || stage == 5) {
                var h = HugeWorldRuntime.habitat(p); if (h == null) return;
                // Stages 4 and 5 share the same checks and keep polling until the body entity is
                // loaded again.
                var c = level.getEntity(corpseId); if (c != null) {
                    check(diamonds(c) == 42, "Paging/rejoin altered inventory");
                    check(h.planet() == planet && h.frame().sceneToBody(vector(c.position())).distance(deathPoint) < 2.0, "Body did not return to original planet point");
                    check(corpses(level).stream().filter(e -> e.getUUID().equals(corpseId)).count() == 1, "Duplicate restored body");
                    // inflate(100) on a zero-size box gives a 200-block cube centred on the body,
                    // and no loose diamonds may lie in it.
                    check(level.getEntitiesOfClass(ItemEntity.class, new AABB(c.position(), c.position()).inflate(100)).stream()
                        .noneMatch(i -> i.getItem().is(Items.DIAMOND)), "Unloading duplicated corpse items as drops");
                    // Stage 4 saves the checkpoint that makes a later run start at stage 5, and it
                    // also requires the client visibility check.
                    if (stage == 4) {
                        visibilityRequired = true;
                        var state = State.get(level); state.tag.putUUID("Corpse", corpseId); state.tag.putInt("Planet", planet);
                        state.tag.putDouble("X", deathPoint.x); state.tag.putDouble("Y", deathPoint.y); state.tag.putDouble("Z", deathPoint.z); state.setDirty();
                        StellarAscent.LOGGER.info("CORPSE COMPATIBILITY PASSED: actual death, respawn and native page eviction/restore; UUID={} diamonds=42 no duplicate drops; restart checkpoint written", corpseId);
                    } else {
                        // The rejoin run empties the main inventory and discards the body, then
                        // expects the persistent store to hold no entry for its UUID.
                        var death = c.getClass().getMethod("getDeath").invoke(c);
                        ((List<?>) death.getClass().getMethod("getMainInventory").invoke(death)).clear();
                        c.discard();
                        check(!NativeCorpses.Store.get(level).corpses.containsKey(corpseId), "Destroyed corpse retained a stale inventory record");
                        StellarAscent.LOGGER.info("CORPSE REJOIN PASSED: new JVM restored original UUID={} with all 42 diamonds; original removal cleared persistent record", corpseId);
                    }
                    // Once passed is set, the client tick runs the visibility check if it is
                    // required, and this handler stops.
                    passed = true;
                }
            }
        } catch (Throwable t) { failure = t; }
    }

    private static Vector3d vector(Vec3 p) { return new Vector3d(p.x, p.y, p.z); }
    /**
     * Every failed condition becomes an IllegalStateException carrying the given message.
     */
    private static void check(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    private NativeCorpseValidation() {}

    /** Restart checkpoint kept in the level's saved data so a second run can verify the restored body. */
    private static final class State extends SavedData {
        /**
         * Holds the keys Corpse, Planet, X, Y and Z once stage 4 has run, and is empty before
         * that.
         */
        CompoundTag tag = new CompoundTag();
        /**
         * Creates an empty State the first time the name is requested; a saved one is loaded on
         * later runs.
         */
        static State get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(State::new, State::load, null), "owned_corpse_validation"); }
        static State load(CompoundTag nbt, HolderLookup.Provider registries) { var s = new State(); s.tag = nbt.copy(); return s; }
        /**
         * Ignores the passed tag and returns a copy of the held one, so later edits do not change
         * what has been saved.
         */
        @Override public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) { return tag.copy(); }
    }
}
