/*
 * Measures how long each server tick takes and logs running statistics while the system property
 * stellarascent.hugeClientLagReplay is set. The Pre and Post tick handlers bracket each tick with
 * nanoTime readings and share static counters. Every 100 ticks they log the average and worst tick
 * time, the sub-level and entity counts, the first player's position and the terrain contacts.
 * After 700 ticks the done flag is raised, and tick reports it to its caller.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.NativeSceneIsolation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class LagReplayValidation {
    private static long begin;
    private static int ticks;
    private static double total;
    private static double worst;
    /**
     * Written by the server tick handler and read through tick; volatile makes the write visible
     * to a reader on another thread.
     */
    private static volatile boolean done;

    /**
     * Turns off pause-on-lost-focus on every call so the game keeps ticking in an unfocused
     * window, and returns true once 700 ticks have been counted.
     */
    static boolean tick(final Minecraft minecraft) {
        minecraft.options.pauseOnLostFocus = false;
        return done;
    }

    @SubscribeEvent
    public static void before(final ServerTickEvent.Pre event) {
        // Both handlers check the same property, so begin is only stamped in runs where after will
        // read it.
        if (Boolean.getBoolean("stellarascent.hugeClientLagReplay")) begin = System.nanoTime();
    }

    @SubscribeEvent
    public static void after(final ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientLagReplay")) return;
        // Converts the nanoTime difference to milliseconds.
        double elapsed = (System.nanoTime() - begin) / 1_000_000.0;
        ticks++;
        // The first 100 ticks are warm-up and excluded from the statistics.
        if (ticks > 100) { total += elapsed; worst = Math.max(worst, elapsed); }
        // The average divides by the ticks past warm-up, at least 1: at tick 100 it logs 0, and at
        // tick 700 it is the mean of 600 ticks.
        if (ticks % 100 == 0) {
            ServerLevel level = event.getServer().overworld();
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            StellarAscent.LOGGER.info("SAVED WORLD REPLAY: ticks={} averageMs={} worstMs={} ships={} entities={} player={}",
                ticks, total / Math.max(1, ticks - 100), worst, container == null ? 0 : container.getAllSubLevels().size(),
                StreamSupport.stream(level.getAllEntities().spliterator(), false).count(),
                level.players().isEmpty() ? null : level.players().getFirst().position());
            StellarAscent.LOGGER.info("SAVED WORLD TERRAIN CONTACTS: pairs={} bodies={}",
                NativeSceneIsolation.terrainPairs(), container == null ? List.of() :
                    container.getAllSubLevels().stream().map(body -> body.getName()).toList());
        }
        // Ticks keep being counted after this point, so done stays true.
        if (ticks >= 700) done = true;
    }

    private LagReplayValidation() {
    }
}
