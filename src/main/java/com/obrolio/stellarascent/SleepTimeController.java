/*
 * Lets players sleep in daytime and, while every non-spectator player sleeps, advances day time
 * and weather timers faster on each server tick, using the rate stored in UniverseSavedData. A
 * SleepWorkBudget is fed by orbitalWork and read by timeScale. The budget is held in static state
 * together with a fractional tick carry, and both are reset whenever a different server instance
 * is passed in.
 */
package com.obrolio.stellarascent;

import com.obrolio.stellarascent.physics.SleepWorkBudget;
import com.obrolio.stellarascent.universe.UniverseSavedData;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class SleepTimeController {
    /**
     * The budget and the day remainder belong to this server instance; server() replaces both when
     * another instance appears.
     */
    private static MinecraftServer budgetServer;
    private static SleepWorkBudget budget = new SleepWorkBudget();
    private static double dayRemainder;

    private SleepTimeController() {}

    private static void server(MinecraftServer server) {
        if (budgetServer != server) {
            budgetServer = server;
            budget = new SleepWorkBudget();
            dayRemainder = 0.0;
        }
    }

    public static void orbitalWork(MinecraftServer server, long nanos, double usedRate) {
        server(server);
        // Nanoseconds become milliseconds, so 2,500,000 ns records 2.5; work done while anyone is
        // awake is not recorded.
        if (everyoneSleeping(server)) budget.record(nanos / 1_000_000.0, usedRate);
    }

    public static boolean everyoneSleeping(MinecraftServer server) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers().stream()
                .filter(player -> !player.isSpectator()).toList();
        // Spectators are ignored, and an empty list counts as not sleeping, so an empty server
        // never accelerates.
        return !players.isEmpty() && players.stream().allMatch(LivingEntity::isSleeping);
    }

    public static double timeScale(MinecraftServer server) {
        server(server);
        // Twice the budget rate, capped at 40; the normal scale of 1 applies whenever someone is
        // awake.
        return everyoneSleeping(server) ? Math.min(40.0, budget.rate() * 2.0) : 1.0;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void allowDaytimeSleep(CanPlayerSleepEvent event) {
        if (event.getProblem() == Player.BedSleepingProblem.NOT_POSSIBLE_NOW) {
            event.setProblem(null);
        }
    }

    @SubscribeEvent
    public static void remainInBedDuringDay(CanContinueSleepingEvent event) {
        if (event.getEntity() instanceof Player && event.getProblem() == Player.BedSleepingProblem.NOT_POSSIBLE_NOW) {
            event.setContinueSleeping(true);
        }
    }

    @SubscribeEvent
    public static void accelerateWhenEveryoneSleeps(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!everyoneSleeping(server)) {
            dayRemainder = 0.0;
            return;
        }
        server(server);
        double rate = UniverseSavedData.get(server.overworld()).timeScale();
        // Only the part above normal speed is added, and fractions carry over: a rate of 2.5 adds
        // 1, 2, 1, 2 extra ticks on successive ticks.
        dayRemainder += Math.max(0.0, rate - 1.0);
        long extra = (long) dayRemainder;
        dayRemainder -= extra;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
                level.setDayTime(level.getDayTime() + extra);
            }
            // Weather timers advance by the same extra ticks, so weather keeps pace with the
            // faster clock.
            if (level.getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)
                    && level.getLevelData() instanceof ServerLevelData data) {
                data.setClearWeatherTime(advanceWeatherTimer(data.getClearWeatherTime(), extra));
                data.setRainTime(advanceWeatherTimer(data.getRainTime(), extra));
                data.setThunderTime(advanceWeatherTimer(data.getThunderTime(), extra));
            }
        }
    }

    // Running timers never drop below 1, so the vanilla tick still handles the transition.
    private static int advanceWeatherTimer(int ticks, long extra) {
        // Timers at or below zero are left alone. 5 ticks with 8 extra becomes 1, and the int cast
        // cannot overflow because the result never exceeds ticks.
        return ticks <= 0 ? ticks : (int) Math.max(1L, ticks - extra);
    }
}
