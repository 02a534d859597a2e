/*
 * Runs a kill and respawn cycle and checks where the player lands. begin posts server work that
 * disables spaceflight and flying, stores a copy of the HugeValidationMined list in the mined
 * future, and kills the player. tick, called each client tick within a single 1200-tick limit,
 * respawns once death is visible on the client. It then requires 40 consecutive grounded ticks on
 * planet 0 without moving more than 0.1 blocks before the server confirms ground and writes the
 * saved list back.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseTravel;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.ListTag;

import org.joml.Vector3d;

/**
 * Kills the player, respawns through the client, and waits for stable ground
 * contact on Aster that the server confirms.
 */
final class HugeRespawnValidation {
    private int phase;
    private int ticks;
    private int grounded;
    /**
     * Copy taken before the kill so it can be put back after respawn; tag type 10 selects compound
     * entries.
     */
    private CompletableFuture<ListTag> mined;
    private CompletableFuture<Void> restored;
    /**
     * Body-space position at the first grounded tick of the current streak.
     */
    private Vector3d point;

    void begin(Minecraft mc) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a client fixture");
        mc.options.keyUp.setDown(false);
        mc.options.keyJump.setDown(false);
        mined = new CompletableFuture<>();
        UUID id = mc.player.getUUID();
        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> {
            try {
                var player = server.getPlayerList().getPlayer(id);
                server.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack().withPermission(4), "spaceflight disable");
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
                // Completed before kill, so a done future means the list was read first.
                mined.complete(player.getPersistentData().getList("HugeValidationMined", 10).copy());
                player.kill();
            } catch (Exception e) {
                mined.completeExceptionally(e);
            }
        });
    }

    boolean tick(Minecraft mc) {
        // Single timeout across both phases, since ticks is never reset.
        if (++ticks > 1200)
            throw new IllegalStateException("Death/respawn timed out at phase " + phase);
        if (mc.player == null) return false;
        if (phase == 0) {
            if (!mined.isDone()) return false;
            // Rethrows any failure raised in begin's server task.
            mined.join();
            if (!mc.player.isDeadOrDying()) return false;
            // The public client-side respawn is the same request the death screen sends.
            mc.player.respawn();
            // Closes whatever screen is open, such as the death screen.
            mc.setScreen(null);
            phase = 1;
            return false;
        }
        // Waits while dead, off the local surface, entering, or on a planet other than 0.
        if (mc.player.isDeadOrDying() || !ClientHugeWorld.local() || ClientUniverse.entering()
                || ClientHugeWorld.active().planet() != 0) return false;
        double altitude = ClientHugeWorld.altitude(mc.player.position(), 1f);
        // Altitude outside 0 to 256 throws instead of waiting.
        if (altitude < 0 || altitude > 256)
            throw new IllegalStateException("Respawn outside Aster's actual crust: " + altitude);
        if (!mc.player.onGround()) {
            // Leaving the ground restarts the streak, so the 40 ticks must be consecutive.
            grounded = 0;
            return false;
        }
        Vector3d now = ClientHugeWorld.frame(1f).sceneToBody(ClientHugeWorld.vector(mc.player.position()));
        // The first tick of a streak sets the reference point; after 40 grounded ticks grounded
        // reads 40 and the check below lets it pass.
        if (grounded++ == 0) point = now;
        if (now.distance(point) > 0.1)
            throw new IllegalStateException("Respawn did not retain stable ground contact");
        if (grounded < 40) return false;
        if (restored == null) {
            // Have the server confirm the landing and put the saved mined list back.
            restored = new CompletableFuture<>();
            UUID id = mc.player.getUUID();
            IntegratedServer server = mc.getSingleplayerServer();
            server.execute(() -> {
                try {
                    var player = server.getPlayerList().getPlayer(id);
                    if (!player.onGround() || UniverseTravel.planet(player) != 0)
                        throw new IllegalStateException("Server did not confirm respawn ground on Aster");
                    // mined is already complete here, since phase 0 joined it.
                    player.getPersistentData().put("HugeValidationMined", mined.join());
                    restored.complete(null);
                } catch (Exception e) {
                    restored.completeExceptionally(e);
                }
            });
            return false;
        }
        if (!restored.isDone()) return false;
        // Rethrows a failed server confirmation on the client.
        restored.join();
        StellarAscent.LOGGER.info("HUGE CLIENT RESPAWN: normal death/respawn returned to acknowledged dry Aster terrain, with stable client and server ground contact");
        return true;
    }
}
