/*
 * Staged client-tick check of creative flight on a planet, followed by a ship-encounter step. Each
 * stage waits a number of ticks, then acts or asserts through check, which throws on failure.
 * stage and ticks carry progress between calls, and task holds server work that must finish before
 * the next stage runs. Positions are compared in body space through point. tick returns true only
 * at stage 7.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.SpaceFlightSettingsPacket;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.world.huge.ModdedStructureValidation;

import gravitychanger.api.GravityChangerAPI;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/** Checks creative flight on a planet, then an optional ship encounter. */
final class PlanetFlightEncounterValidation {
    private static int stage;
    private static int ticks;
    /**
     * Server-thread work started in stage 0 or 6; calling join after it finishes rethrows any
     * exception it raised, wrapped.
     */
    private static CompletableFuture<Void> task;
    private static Vector3d start;
    private static double height;

    static boolean tick(Minecraft minecraft) {
        // The sequence pauses, without advancing counters, while a screen is open, before the
        // player exists, off the local planet, or during entry.
        if (minecraft.player == null || minecraft.screen != null
                || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        LocalPlayer player = minecraft.player;
        if (task != null) {
            if (!task.isDone()) return false;
            // join surfaces a server-side failure on the client thread, wrapped in a
            // CompletionException.
            task.join();
            task = null;
        }
        if (stage == 0) {
            if (++ticks < 100) return false;
            // On the server thread this disables space flight in the stored data, switches to
            // creative, lifts the player 16 blocks, enables flying, then resends universe state
            // and flight settings with flight off.
            task = CompletableFuture.runAsync(() -> {
                ServerPlayer gravityPlayer = minecraft.getSingleplayerServer()
                        .getPlayerList().getPlayer(player.getUUID());
                SpaceData data = SpaceData.load(gravityPlayer);
                data.spaceFlyEnabled = false;
                data.save(gravityPlayer);
                gravityPlayer.setGameMode(GameType.CREATIVE);
                Vec3 elevated = gravityPlayer.position().add(0, 16, 0);
                TravelTeleport.move(gravityPlayer, elevated.x, elevated.y, elevated.z);
                gravityPlayer.getAbilities().flying = true;
                gravityPlayer.onUpdateAbilities();
                UniverseService.send(gravityPlayer);
                PacketDistributor.sendToPlayer(gravityPlayer,
                        new SpaceFlightSettingsPacket(FlightSettings.OFF, true));
            }, minecraft.getSingleplayerServer());
            stage = 1;
            ticks = 0;
            return false;
        } else if (stage == 1) {
            if (++ticks < 30) return false;
            check(player.getAbilities().flying, "Vanilla flight ability was lost");
            // Gravity strength must stay above 0.01, so flying must not zero out the planet's
            // natural gravity.
            check(GravityChangerAPI.getGravityStrength(player) > .01D,
                    "Creative hover still replaces the planet's natural gravity");
            check(CreativeFlightControl.vanillaPlanet(player) && !FreeFlightCamera.active(player),
                    "Creative flight selected the inertial camera");
            // height keeps this starting y for the drift check in stage 3.
            start = point(minecraft);
            height = start.y;
            player.setYRot(0F);
            // Pitch -75 looks steeply upward; holding forward must still move the player
            // horizontally.
            player.setXRot(-75F);
            minecraft.options.keyUp.setDown(true);
            stage = 2;
            ticks = 0;
        } else if (stage == 2) {
            if (++ticks < 30) return false;
            Vector3d delta = point(minecraft).sub(start);
            // After 30 ticks holding forward, vertical change must stay under 0.8 while total
            // travel exceeds 3; e.g. delta (4, 0.2, 0) passes and (2, 0.1, 0) fails.
            check(Math.abs(delta.y) < .8D && delta.length() > 3D,
                    "Looking upward tilted vanilla horizontal flight: " + delta);
            StellarAscent.LOGGER.info(
                    "PLANET FLIGHT MOVEMENT: upward gaze, horizontal displacement={}, natural gravity={}",
                    delta, GravityChangerAPI.getGravityStrength(player));
            minecraft.options.keyUp.setDown(false);
            stage = 3;
            ticks = 0;
        } else if (stage == 3) {
            if (++ticks < 25) return false;
            // height comes from stage 1, so this bounds all drift since flight began, not just
            // since the key was released.
            check(Math.abs(point(minecraft).y - height) < .8D,
                    "Released creative flight drifts vertically");
            start = point(minecraft);
            // Holding jump for 10 ticks must raise body-space y by more than 0.5.
            minecraft.options.keyJump.setDown(true);
            stage = 4;
            ticks = 0;
        } else if (stage == 4) {
            if (++ticks < 10) return false;
            minecraft.options.keyJump.setDown(false);
            check(point(minecraft).y - start.y > .5D, "Vanilla creative jump does not ascend");
            stage = 5;
            ticks = 0;
        } else if (stage == 5) {
            if (++ticks < 15) return false;
            start = point(minecraft);
            // Flying is cleared on the client only; within 10 ticks y must fall by more than 0.4.
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
            stage = 6;
            ticks = 0;
        } else if (stage == 6) {
            if (++ticks < 10) return false;
            check(point(minecraft).y - start.y < -.4D, "Flight release remains floating");
            check(!FreeFlightCamera.active(player),
                    "Flight release switches into the zero-gravity camera");
            StellarAscent.LOGGER.info(
                    "PLANET FLIGHT RELEASE PASSED: descent={} natural gravity={} inertialCamera=false",
                    point(minecraft).y - start.y, GravityChangerAPI.getGravityStrength(player));
            // The encounter runs only when the named mod is loaded; otherwise the absence is
            // logged. Stage 7 is reached on a later call, because the task gate at the top returns
            // early until this work finishes.
            task = CompletableFuture.runAsync(() -> {
                ServerPlayer encounter = minecraft.getSingleplayerServer()
                        .getPlayerList().getPlayer(player.getUUID());
                if (ModList.get().isLoaded("block_factorys_bosses")) {
                    ModdedStructureValidation.encounter(encounter);
                } else StellarAscent.LOGGER.info("OPTIONAL SHIP ENCOUNTER ABSENCE PASSED");
            }, minecraft.getSingleplayerServer());
            stage = 7;
            return false;
        } else if (stage == 7) {
            StellarAscent.LOGGER.info("PLANET FLIGHT AND SHIP ENCOUNTER PASSED");
            return true;
        }
        return false;
    }

    /**
     * Player position converted into the body frame at partial tick 1, so the body's motion
     * doesn't skew the comparisons.
     */
    private static Vector3d point(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        return ClientHugeWorld.frame(1F).sceneToBody(
                new Vector3d(player.getX(), player.getY(), player.getZ()));
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private PlanetFlightEncounterValidation() {}
}
