/*
 * Runs the modded genetics checks once on the integrated server, then hands control to the hybrid
 * visual check. tick counts ticks only while a player, the integrated server and the local huge
 * world are present and no universe entry is in progress. After 60 such ticks it submits one
 * server task that runs the mob, plant, structure and resource validations and prepares
 * UniversalHybridQualityValidation. Once that task completes, each later tick defers to
 * UniversalHybridQualityValidation.tick until it returns true, and 2400 counted ticks without
 * finishing is a timeout.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.genetics.ModdedMobGeneticsValidation;
import com.obrolio.stellarascent.world.genetics.ModdedPlantGeneticsValidation;
import com.obrolio.stellarascent.world.huge.ModdedResourceValidation;
import com.obrolio.stellarascent.world.huge.ModdedStructureValidation;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

final class UniversalGeneticsValidation {
    private static int ticks;
    private static CompletableFuture<Void> validation;

    static boolean tick(Minecraft mc) {
        if (mc.player == null || mc.getSingleplayerServer() == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 2400) throw new IllegalStateException("Universal genetics validation timed out");
        if (validation == null && ticks > 60) {
            var server = mc.getSingleplayerServer();
            var playerId = mc.player.getUUID();
            // The player is looked up again on the server thread from the UUID captured here on
            // the client.
            validation = server.submit(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player == null) throw new IllegalStateException("Universal genetics fixture lost its player");
                ModdedMobGeneticsValidation.run(player);
                ModdedPlantGeneticsValidation.run(player);
                ModdedStructureValidation.run(player);
                ModdedResourceValidation.run(player);
                UniversalHybridQualityValidation.prepare(player);
            });
        }
        if (validation == null || !validation.isDone()) return false;
        // join rethrows a failed task as a CompletionException, so a server-side failure surfaces
        // on the client thread.
        validation.join();
        try {
            if (!UniversalHybridQualityValidation.tick(mc)) return false;
        } catch (Exception failure) {
            throw new IllegalStateException("Universal hybrid visual validation", failure);
        }
        StellarAscent.LOGGER.info("UNIVERSAL GENETICS VALIDATION PASSED: registered modded mobs and plants, extraction, native offspring and lab inheritance");
        return true;
    }

    private UniversalGeneticsValidation() {
    }
}
