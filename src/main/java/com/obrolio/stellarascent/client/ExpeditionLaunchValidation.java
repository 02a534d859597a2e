/*
 * Drives an expedition warp through the integrated server, one client tick per call, returning
 * true only once the whole sequence has finished. The stage, tick count and pending server task
 * are static, so they carry over between calls. Stage 0 queues a server task that resets travel,
 * turns space flight off and places the player's stored asteroid position at galactic hole 0
 * relative to the current system. Stages 1 and 2 repeatedly queue a task that warps and arrives at
 * 0 once velocity passes a threshold. Stage 3 waits until the client is in the huge world on
 * planet 0 and not entering.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.research.ExpeditionValidation;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

final class ExpeditionLaunchValidation {
    private static int stage, ticks;
    private static CompletableFuture<?> work;

    static boolean tick(Minecraft mc) {
        if (mc.player == null) return false;
        // Ticks are counted only once a player exists, and the run fails with the current stage
        // after 1,600 of them.
        if (++ticks > 1_600) throw new IllegalStateException("Expedition warp fixture timed out at " + stage);
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (stage == 0) {
            work = server.submit(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                UniverseTravel.depart(p); UniverseTravel.resetDrive(p);
                SpaceData space = SpaceData.load(p); space.spaceFlyEnabled = false; space.save(p);
                UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
                GalacticState.Hole hole = data.galactic().hole(0, data.seconds());
                Vec3 origin = CollisionPhysics.position(data.location(UniverseTravel.system(p)));
                // The hole position is stored relative to the current system's origin, with zero
                // velocity.
                UniverseTravel.storeAsteroidPosition(p, hole.position().subtract(origin), Vec3.ZERO);
            });
            stage = 1;
        } else if (stage == 1) {
            if (!work.isDone()) return false; work.join();
            work = server.submit(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                // Below this speed the task returns false without warping. Stage 2 then sends
                // control back to stage 1 to check again.
                if (UniverseTravel.velocity(p).length() < 6.260866623E8) return false;
                ExpeditionValidation.warp(p); UniverseTravel.resetDrive(p); UniverseTravel.arrive(p, 0); return true;
            });
            stage = 2;
        } else if (stage == 2) {
            // join rethrows any exception from the server task. A false result is retried from
            // stage 1.
            if (!work.isDone()) return false; if (!Boolean.TRUE.equals(work.join())) { stage = 1; return false; }
            stage = 3;
        } else if (stage == 3 && ClientHugeWorld.local() && !ClientUniverse.entering()
                && ClientHugeWorld.active().planet() == 0) return true;
        return false;
    }
    private ExpeditionLaunchValidation() {}
}
