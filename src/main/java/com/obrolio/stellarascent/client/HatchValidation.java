/*
 * Starts the oxygen hatch check on the server once the client has a player in a local huge world.
 * Results come back through volatile flags shared by the client and server threads. tick, called
 * from the client, sets started, returns done and rethrows any server failure. The server handler
 * acts only when the stellarascent.hugeClientHatches system property is true.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.oxygen.OxygenValidation;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Runs the oxygen hatch validation on the server once the client is in a huge world. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
final class HatchValidation {
    /**
     * These are volatile because tick writes started on the client side while server writes done
     * and failure, and each side reads the other's writes.
     */
    private static volatile boolean started, done;
    private static volatile Throwable failure;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Hatch validation", failure);
        if (mc.player == null || mc.level == null || !ClientHugeWorld.local()) return false;
        mc.options.pauseOnLostFocus = false;
        started = true;
        return done;
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientHatches") || !started || done || failure != null) return;
        ServerLevel level = event.getServer().overworld();
        // Only attempt the run every 20 ticks.
        if (level.getGameTime() % 20L != 0L) return;
        try {
            // One attempt per eligible tick. Success sets done, and any throwable is stored so
            // that the next client tick rethrows it.
            OxygenValidation.run(level);
            done = true;
        } catch (Throwable t) {
            failure = t;
        }
    }

    private HatchValidation() {}
}
