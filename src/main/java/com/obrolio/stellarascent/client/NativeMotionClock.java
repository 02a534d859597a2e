/*
 * Produces a presented tick for native motion that never decreases, by combining the caller's
 * native time with server heartbeat ticks and an OrbitalClock that is stepped at most once per
 * client tick. heartbeat records the highest tick seen for the current level and the client-tick
 * serial at which it arrived, and sample uses both to floor and cap its result. A level change
 * resets the clock in sample and the heartbeat in heartbeat.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.physics.OrbitalClock;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class NativeMotionClock {
    private static final OrbitalClock clock = new OrbitalClock();
    private static Object level; private static long serial, sampled = Long.MIN_VALUE;
    private static double time;
    private static Object heartbeatLevel; private static double heartbeatTick = Double.NEGATIVE_INFINITY; private static long heartbeatSerial;

    public static void heartbeat(int tick) {
        ClientLevel current = Minecraft.getInstance().level;
        // A new level drops the old heartbeat so its tick cannot keep the floor high.
        if (heartbeatLevel != current) { heartbeatLevel = current; heartbeatTick = Double.NEGATIVE_INFINITY; }
        // Older heartbeats are ignored, while equal ones refresh the arrival serial.
        if (tick >= heartbeatTick) { heartbeatTick = tick; heartbeatSerial = serial; }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Pre event) { serial++; }

    /** Client tick counter used to sample once per tick. */
    public static long stepId() { return serial; }

    public static double sample(double nativeTime) {
        ClientLevel current = Minecraft.getInstance().level;
        // Extrapolates from the heartbeat by the client ticks since it arrived, at most 5. A
        // heartbeat of 100 seen 8 ticks ago gives 105, so native time is raised to at least 103.
        double live = heartbeatLevel == current ? heartbeatTick + Math.min(5L, serial - heartbeatSerial)
            : Double.NEGATIVE_INFINITY;
        nativeTime = Math.max(nativeTime, live - 2.0);
        if (current != level) { level = current; sampled = serial; clock.reset(nativeTime); time = nativeTime; return nativeTime; }
        // Everything below runs once per client tick; later calls in the same tick return the
        // stored time.
        if (sampled != serial) {
            sampled = serial;
            LocalPlayer player = Minecraft.getInstance().player;
            boolean skipped = false;
            // When riding, orbital falling or holding the physics staff outside a spacewalk, a
            // clock more than 6 ticks behind the heartbeat is first snapped forward, for example a
            // clock at 90 with a heartbeat of 100.
            if (heartbeatLevel == current && player != null && !ClientSpacewalk.active(player)
                    && (player.isPassenger() || OrbitalFall.active(player) || PhysicsStaffItem.isHolding(player))
                    && clock.tick() < heartbeatTick - 6.0) {
                clock.catchUp(heartbeatTick, 2.0);
                skipped = true;
            }
            clock.step(nativeTime - 1.0);
            // Cap the presented time a few ticks past the latest interpolation tick or heartbeat.
            var container = SubLevelContainer.getContainer(current);
            double ceiling = container instanceof ClientSubLevelContainer c
                ? c.getInterpolation().mostRecentInterpolationTick + 5.0 : clock.tick();
            ceiling = Math.max(ceiling, heartbeatLevel == current ? heartbeatTick + 5.0 : Double.NEGATIVE_INFINITY);
            time = Math.max(time, Math.min(clock.tick(), ceiling));
            // Presented time never goes backwards; pull the clock back to it if it ran ahead.
            if (clock.tick() > time) clock.reset(time);
            if (skipped) OrbitalFall.resynchronizeNativeClock(time);
        }
        return time;
    }

    public static double current() {
        var level = Minecraft.getInstance().level;
        var c = SubLevelContainer.getContainer(level);
        // Requires the current level to have a sub-level container.
        return sample(c.getInterpolation().getTickPointer());
    }

    /** Lead of the latest heartbeat tick over the presented time. */
    static double receivedLag() { return heartbeatTick - time; }

    private NativeMotionClock() {}
}
