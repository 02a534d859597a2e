/*
 * Runs a scripted in-game check that sprinting across terrain frame handoffs keeps visible meshes
 * around the player and adds no hunger cost beyond vanilla sprinting and jumping. tick runs on the
 * client thread; after 120 counted ticks it queues prepare once on the integrated server, which
 * builds a flat stone track, teleports the player, resets food and then sets ready. From then on
 * tick steers the player back and forth along the track and queues sample whenever no queued
 * server action is pending. sample forces up to two handoffs and finally compares exhaustion
 * against the vanilla rates. Exceptions thrown on the server thread are stored in failure and
 * rethrown by the next tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PageKey;

import java.util.HashSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;

final class TerrainRefreshValidation {
    /**
     * Written on the server thread and read on the client thread, so these flags are volatile.
     */
    private static volatile Throwable failure;
    private static volatile boolean ready, finished;
    private static boolean busy, started;
    /**
     * direction is +1 or -1 along the track's u axis; requests counts forced handoffs, changes
     * counts observed frame-id changes, and lastChange holds the walkTicks value of the latest
     * change or request.
     */
    private static int ticks, walkTicks, direction = 1, requests, changes, lastChange;
    private static UUID frame;
    private static BlockPos base;
    private static int sprintBefore, jumpBefore;
    private static float exhaustionBefore;

    /**
     * Returns true only after sample sets finished, and false while the run continues. Ticks are
     * counted only while a player, an integrated server and a local huge world exist and no
     * universe entry is under way, so the 4200-tick timeout excludes loading time.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Terrain continuity fixture", failure);
        if (finished) return true;
        if (mc.player == null || mc.getSingleplayerServer() == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        if (++ticks > 4200) throw new IllegalStateException("Terrain continuity timeout");
        // started latches, so prepare is queued exactly once.
        if (!started && ticks > 120) { started = true; server(mc, TerrainRefreshValidation::prepare); }
        if (ready) {
            HugeSurfaceFrame f = ClientHugeWorld.frame(1f);
            CubeSurface.Point pos = f.patch().surface().fromBody(f.sceneToBody(ClientHugeWorld.vector(mc.player.position())));
            // The track spans 17 blocks either side of base, so turning at 11 keeps the player on
            // stone; with base x 100, u 111.5 turns the player back toward -u.
            if (pos.u() > base.getX() + 11) direction = -1;
            if (pos.u() < base.getX() - 11) direction = 1;
            // The direction is turned into a body-space vector on the patch face, then rotated
            // into scene space; atan2(-x, z) converts it to a Minecraft yaw, where yaw 0 faces +z.
            Vector3d look = f.bodyToSceneRotation().transform(f.patch().face().toBody(direction, 0.0, 0.0));
            mc.player.setYRot((float)Math.toDegrees(Math.atan2(-look.x, look.z)));
            mc.player.setXRot(-8f);
            mc.options.keyUp.setDown(true); mc.options.keySprint.setDown(true); mc.player.setSprinting(true);
            // busy stays set until the queued action has run, so at most one sample is queued at a
            // time and walkTicks counts server runs rather than client ticks.
            if (!busy) server(mc, TerrainRefreshValidation::sample);
        }
        return false;
    }

    private static void prepare(ServerPlayer p) {
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        // base sits 4 blocks above the source position of the player's habitat, and every block
        // edited below is checked as loaded first.
        base = h.source(p.position()).above(4);
        ServerLevel level = p.serverLevel();
        HashSet<PageKey> edited = new HashSet<>();
        // Clears a 35 by 7 track five blocks high above a stone floor; flag 2 sends each change to
        // clients without neighbour updates.
        for (int x = -17; x <= 17; x++) for (int z = -3; z <= 3; z++) for (int y = 0; y <= 5; y++) {
            BlockPos source = base.offset(x,y,z); check(h.loaded(source), "Track outside resident terrain: " + source);
            level.setBlock(h.plot(source), y == 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            edited.add(h.page(source));
        }
        // The HashSet holds each page once, so collision is refreshed once per touched page rather
        // than once per block.
        for (PageKey page : edited) h.scene().refreshCollision(page);
        h.scene().flushPackets(128);
        Vector3d at = h.frame().bodyToScene(h.bodyPoint(base.above())); TravelTeleport.move(p, at.x, at.y, at.z, -90f, -8f);
        // Space flight off, survival mode and no natural regeneration leave sprinting and jumping
        // as the only changes to the food values that sample compares.
        SpaceData data = SpaceData.load(p); data.spaceFlyEnabled = false; data.save(p);
        p.setGameMode(GameType.SURVIVAL); p.setHealth(p.getMaxHealth());
        level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, p.server);
        p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(20f); p.getFoodData().setExhaustion(0f);
        // frame records the starting habitat id so sample can detect a handoff, and ready is set
        // last so tick starts steering only after setup is done.
        frame = h.id(); ready = true;
        StellarAscent.LOGGER.info("TERRAIN CONTINUITY START: frame={} road={}", frame, base);
    }

    private static void sample(ServerPlayer p) {
        walkTicks++;
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p); if (h == null) return;
        // The baselines are taken after 40 samples, once the player is already sprinting along the
        // track.
        if (walkTicks == 40) { sprintBefore = stat(p, Stats.SPRINT_ONE_CM); jumpBefore = stat(p, Stats.JUMP); exhaustionBefore = energy(p); }
        if (!h.id().equals(frame)) {
            frame = h.id(); changes++; lastChange = walkTicks;
            StellarAscent.LOGGER.info("TERRAIN CONTINUITY HANDOFF: count={} visiblePreserved={}", changes, NativeRenderHandoff.validationPreserved);
            // A handoff fails unless the renderer kept more than 9 visible meshes.
            check(NativeRenderHandoff.validationPreserved > 9, "Handoff only preserved the feet neighbourhood");
        }
        if (walkTicks % 40 == 0) StellarAscent.LOGGER.info("TERRAIN CONTINUITY PROGRESS: ticks={} changes={} requested={} pos={} energy={}", walkTicks, changes, requests, h.source(p.position()), energy(p));
        // A handoff is forced only when no earlier request is still waiting (requests equals
        // changes), more than 160 samples have passed, the last change was over 140 samples ago
        // and fewer than two handoffs have happened; requests then runs one ahead until the frame
        // id changes.
        if (walkTicks > 160 && walkTicks - lastChange > 140 && requests == changes && changes < 2) { HugeWorldRuntime.validationClientHandoff(p); requests++; lastChange = walkTicks; }
        // The result is judged 120 samples after the second handoff.
        if (changes == 2 && walkTicks - lastChange > 120) {
            double metres = (stat(p, Stats.SPRINT_ONE_CM) - sprintBefore) * .01d;
            // Vanilla charges 0.1 exhaustion per sprinted metre and 0.2 per jump; for example 2500
            // cm and one jump give 25 m and an expected 2.5 + 0.2 = 2.7.
            double expected = metres * .1d + (stat(p, Stats.JUMP) - jumpBefore) * .2d;
            double actual = energy(p) - exhaustionBefore;
            check(metres > 20d, "Insufficient real sprint distance: " + metres);
            // actual must be within 0.04 of expected.
            check(Math.abs(actual - expected) < .04d, "Extra exhaustion: actual=" + actual + " expected=" + expected);
            StellarAscent.LOGGER.info("TERRAIN CONTINUITY PASSED: {} real moving handoffs; beyond-feet visible meshes retained; sprintMetres={} exhaustion={} vanillaExpected={}", changes, metres, actual, expected);
            p.server.saveEverything(false, true, true);
            finished = true; ready = false;
        }
    }

    /**
     * Vanilla turns each 4 exhaustion into one lost point of saturation or food, so weighting both
     * deficits by 4 keeps the total rising as exhaustion rolls over; exhaustion 1.5, saturation 19
     * and food 20 give 1.5 + 4 = 5.5.
     */
    private static float energy(ServerPlayer p) { return p.getFoodData().getExhaustionLevel() + 4f*(20f-p.getFoodData().getSaturationLevel()) + 4*(20-p.getFoodData().getFoodLevel()); }
    private static int stat(ServerPlayer p, ResourceLocation key) { return p.getStats().getValue(Stats.CUSTOM, key); }

    /**
     * The UUID is read on the client thread and the player is looked up on the server thread; any
     * Throwable goes to failure, and busy is cleared in finally even when the action throws.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) { busy = true; UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> { try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); } catch (Throwable t) { failure=t; } finally { busy=false; } }); }
    private static void check(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    private TerrainRefreshValidation() {}
}
