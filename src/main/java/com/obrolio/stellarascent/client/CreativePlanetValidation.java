/*
 * Checks that near a planet in a local huge world, creative flight is left to vanilla movement.
 * Once the terrain is ready, it asks the server a single time to set creative mode, turn space fly
 * off and send OFF flight settings. After 50 ticks it runs the whole check within one tick. For
 * every gravity direction it tries four yaws with five pitches each, plus jump and sneak, and
 * capture must leave vanilla momentum and animation alone while no custom travel path claims the
 * input.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.network.SpaceFlightSettingsPacket;
import com.obrolio.stellarascent.universe.UniverseService;

import gravitychanger.api.GravityChangerAPI;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Verifies live planetary creative flight yields to vanilla creative travel. */
final class CreativePlanetValidation {
    /**
     * Counts only the ticks on which the guard passes, so the 50-tick wait excludes time spent
     * with a screen open or terrain not ready.
     */
    private static int ticks;
    private static boolean setup;

    static boolean tick(Minecraft mc) {
        if (mc.player == null || mc.screen != null
                || !ClientHugeWorld.local() || !ClientSpaceState.terrainReady()) {
            return false;
        }
        if (!setup) {
            setup = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                ServerPlayer player = mc.getSingleplayerServer()
                        .getPlayerList().getPlayer(id);
                player.setGameMode(GameType.CREATIVE);
                SpaceData data = SpaceData.load(player);
                data.spaceFlyEnabled = false;
                data.save(player);
                UniverseService.send(player);
                PacketDistributor.sendToPlayer(player,
                        new SpaceFlightSettingsPacket(FlightSettings.OFF, true));
            });
        }
        // Gives the queued server setup and its packets time to reach the client.
        if (++ticks < 50) {
            return false;
        }

        LocalPlayer p = mc.player;
        // The abilities are set directly on the client so the mode checks see a flying creative
        // player regardless of when server sync arrives.
        p.getAbilities().instabuild = true;
        p.getAbilities().flying = true;
        if (!CreativeFlightControl.vanillaPlanet(p)
                || CreativeFlightControl.custom(p)) {
            throw new IllegalStateException(
                    "Planet creative flight did not select vanilla travel");
        }

        Direction original = GravityChangerAPI.getGravityDirection(p);
        for (Direction requestedDown : Direction.values()) {
            GravityChangerAPI.setBaseGravityDirection(p, requestedDown);
            GravityChangerAPI.getGravityDirection(p);
            // Six directions times four yaws times seven inputs (five pitches plus jump and sneak)
            // gives 168 ownership checks.
            for (float yaw : new float[]{0, 90, 180, 270}) {
                p.setYRot(yaw);
                for (float pitch : new float[]{-90, -45, 0, 45, 90}) {
                    p.setXRot(pitch);
                    checkVanillaOwnership(p, new Vec3(0, 0, 1));
                }
                mc.options.keyJump.setDown(true);
                checkVanillaOwnership(p, Vec3.ZERO);
                mc.options.keyJump.setDown(false);
                mc.options.keyShift.setDown(true);
                checkVanillaOwnership(p, Vec3.ZERO);
                mc.options.keyShift.setDown(false);
            }
        }
        // Restores the gravity direction captured before the loop, then requires a zero-input
        // capture to leave no motion.
        GravityChangerAPI.setBaseGravityDirection(p, original);
        CreativeFlightControl.capture(p, Vec3.ZERO);
        if (CreativeFlightControl.motion.lengthSqr() != 0) {
            throw new IllegalStateException("Released flight retained motion");
        }
        return true;
    }

    private static void checkVanillaOwnership(Player p, Vec3 input) {
        // A known, nonzero velocity is seeded so the exact equals check can detect any overwrite
        // by capture.
        p.setDeltaMovement(0.08, 0.03, 0.04);
        Vec3 velocity = p.getDeltaMovement();
        // Seed momentum and walk animation that capture must leave untouched.
        p.walkAnimation.setSpeed(0.35F);
        p.walkAnimation.update(0.35F, 1);
        CreativeFlightControl.capture(p, input);
        if (!p.getDeltaMovement().equals(velocity)
                || p.walkAnimation.speed() < 0.34F) {
            throw new IllegalStateException(
                    "Creative capture replaced vanilla momentum or animation");
        }
        // The commanded motion must stay zero, and none of the zero-gravity, seam or spacewalk
        // paths may claim the movement.
        if (CreativeFlightControl.motion.lengthSqr() != 0
                || PlanetZeroGravityFlight.active(p)
                || SeamFlight.travel(p, input)
                || ClientSpacewalk.travel(p, input)) {
            throw new IllegalStateException(
                    "Custom travel still intercepts planetary creative flight");
        }
    }
}
