/*
 * Client-tick check that flying straight up leaves the planet. Once the player is on a local
 * planet, it has the integrated server grant creative flight and run the spaceflight command with
 * 2000. After 40 ticks it aims straight up and holds forward. tick returns true, after taking a
 * screenshot and logging, once more than 40 ticks have passed in transit off the planet world. It
 * throws after 1200 ticks or when the server task failed.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.ModList;

/** Proof that vertical flight escapes the planet. */
final class PlanetEscapeValidation {
    private static int ticks;

    private static int spaceTicks;

    /**
     * failure is written on the server thread and read here on the client thread, hence volatile.
     */
    private static volatile boolean started;
    private static volatile Throwable failure;

    static boolean tick(Minecraft minecraft) {
        // Rethrows the server-side failure on the client thread so the run stops.
        if (failure != null) throw new IllegalStateException("Planet escape", failure);
        if (minecraft.player == null || !ClientUniverse.active()) return false;
        if (!started) {
            if (!ClientHugeWorld.local() || ClientUniverse.entering()) return false;
            started = true;
            UUID id = minecraft.player.getUUID();
            // Runs on the integrated server thread; the command source is raised to permission
            // level 4 so the command is allowed.
            minecraft.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer player = minecraft.getSingleplayerServer().getPlayerList().getPlayer(id);
                    player.setGameMode(GameType.CREATIVE);
                    player.getAbilities().flying = true;
                    player.onUpdateAbilities();
                    player.server.getCommands().performPrefixedCommand(
                            player.createCommandSourceStack().withPermission(4),
                            "spaceflight 2000");
                } catch (Throwable throwable) {
                    failure = throwable;
                }
            });
        }
        ticks++;
        // Keeps the game from pausing when the window loses focus, which would stall the tick
        // count.
        minecraft.options.pauseOnLostFocus = false;
        if (ticks > 40) {
            // Pitch -90 looks straight up; the free-flight camera is aimed through its own API.
            if (FreeFlightCamera.active(minecraft.player)) FreeFlightCamera.aim(0F, -90F);
            else {
                minecraft.player.setYRot(0F);
                minecraft.player.setXRot(-90F);
            }
            minecraft.options.keyUp.setDown(true);
        }
        // Only ticks spent in transit while off the local planet world count toward success.
        if (ClientUniverse.transit() && !ClientHugeWorld.local()) spaceTicks++;
        if (spaceTicks > 40) {
            minecraft.options.keyUp.setDown(false);
            Screenshot.grab(minecraft.gameDirectory, "dev78-left-planet.png",
                    minecraft.getMainRenderTarget(), message -> {});
            StellarAscent.LOGGER.info(
                            "PLANET ESCAPE PASSED: held forward at 2000 blocks/sec left native terrain for space in {} ticks; portal mod loaded={}",
                            ticks, ModList.get().isLoaded("immersive_portals_core"));
            return true;
        }
        if (ticks > 1200) {
            throw new IllegalStateException("Flight remained trapped on planet");
        }
        return false;
    }

    private PlanetEscapeValidation() {}
}
