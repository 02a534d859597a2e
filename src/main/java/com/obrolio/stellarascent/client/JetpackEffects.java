/*
 * Tracks which players are firing a jetpack and at what per-nozzle throttles, then draws ion
 * plumes and plays a looping thruster sound for them on the client. burn() stores throttles from
 * JetpackNozzles.allocate with an expiry one game tick ahead, so firing lapses unless it is
 * reported again each tick, and stop() ends it at once. world() clears all state whenever the
 * client level changes. render() draws plumes for an active entity, the client tick expires
 * entries and starts sound loops, and each Loop follows its wearer and scales its volume until the
 * firing entry lapses.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.oxygen.JetpackNozzles;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.propulsionteam.propulsionsimulated.client.render.plume.PlumeRenderParams;
import dev.propulsionteam.propulsionsimulated.client.render.plume.PlumeRenderer;
import dev.propulsionteam.propulsionsimulated.client.render.plume.PlumeShape;
import dev.propulsionteam.propulsionsimulated.registries.PropulsionSoundEvents;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side jetpack plumes and thruster sound for players reported as firing. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class JetpackEffects {
    /**
     * until is the last game tick on which the entry still counts as active.
     */
    private record Firing(double[] throttles, long until) {}

    private static final Map<UUID, Firing> firing = new HashMap<>();
    private static final Map<UUID, Loop> sounds = new HashMap<>();
    private static ClientLevel world;

    /**
     * Compares the level by identity; on a change it stops every loop and clears both maps so that
     * ids from the old world do not carry over.
     */
    private static void world() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            sounds.values().forEach(Loop::finish);
            sounds.clear();
            firing.clear();
            world = level;
        }
    }

    public static void burn(UUID id, Vec3 translation, Vec3 rotation) {
        world();
        // Dropped while there is no level; otherwise active through the next tick only.
        if (world != null) firing.put(id, new Firing(
                JetpackNozzles.allocate(translation, rotation).throttles(), world.getGameTime() + 1));
    }

    public static void stop(UUID id) {
        firing.remove(id);
    }

    /**
     * Returns a copy, or a zero-filled array with one slot per nozzle when the player is not
     * firing.
     */
    static double[] throttles(UUID id) {
        Firing f = firing.get(id);
        return f == null ? new double[JetpackNozzles.ALL.size()] : f.throttles.clone();
    }

    /**
     * Returns the entry only when the entity is in the tracked level and the entry has not passed
     * its until tick.
     */
    private static Firing active(LivingEntity entity) {
        if (entity == null || world == null || entity.level() != world) return null;
        Firing state = firing.get(entity.getUUID());
        return state != null && state.until >= world.getGameTime() ? state : null;
    }

    public static void render(LivingEntity entity, PoseStack pose) {
        Firing state = active(entity);
        if (state == null) return;
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Wraps the clock every 3600 seconds before narrowing to float, which keeps the float
        // value small.
        float time = (float) (StellarRenderClock.seconds() % 3600);
        int i = 0;
        // i indexes throttles in the same order as JetpackNozzles.ALL, since both come from that
        // list.
        for (JetpackNozzles.Nozzle nozzle : JetpackNozzles.ALL) {
            float throttle = (float) state.throttles[i++];
            if (throttle < 0.015f) continue;
            Vec3 pos = nozzle.position(), exhaust = nozzle.exhaust();
            pose.pushPose();
            // Mirrors the nozzle's x, measures y down from 1.501, and nudges the plume 0.008 along
            // the exhaust; the exhaust vector passed to the renderer is mirrored the same way.
            pose.translate(-pos.x - exhaust.x * 0.008, 1.501 - pos.y - exhaust.y * 0.008,
                    pos.z + exhaust.z * 0.008);
            // Plume size grows with throttle: for example, 0.5 gives 0.10 + 0.12 = 0.22.
            PlumeRenderParams params = new PlumeRenderParams(Direction.DOWN, throttle,
                    0.10f + 0.24f * throttle, 0.027f, 0.65f, 0.55f, 0.80f, 1f, PlumeShape.ION_FULL);
            PlumeRenderer.render(pose, buffers, params, time, new Vec3(-exhaust.x, -exhaust.y, exhaust.z));
            pose.popPose();
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        world();
        Minecraft mc = Minecraft.getInstance();
        if (world == null || mc.player == null || mc.isPaused()) return;
        // Expired entries go first, then finished sounds, so a player who fires again can get a
        // new loop.
        firing.entrySet().removeIf(e -> e.getValue().until < world.getGameTime());
        sounds.entrySet().removeIf(e -> e.getValue().isStopped());
        for (UUID id : firing.keySet()) {
            Player player = world.getPlayerByUUID(id);
            // Remote players are heard only where pressure is not at or below 1e-3, and a NaN
            // pressure also passes this test; the local player is always heard.
            if (player != null && active(player) != null
                    && (player == mc.player || !(PlanetAtmosphere.pressure(player.position()) <= 1e-3))
                    && !sounds.containsKey(id)) {
                Loop loop = new Loop(player);
                sounds.put(id, loop);
                mc.getSoundManager().play(loop);
            }
        }
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        private final LivingEntity wearer;

        Loop(LivingEntity wearer) {
            super(PropulsionSoundEvents.THRUSTER_LOOP.get(), SoundSource.PLAYERS, RandomSource.create());
            this.wearer = wearer;
            // Loops with no start delay, placed at the wearer from the start.
            looping = true;
            delay = 0;
            pitch = 1.65f;
            volume = 0.18f;
            x = wearer.getX();
            y = wearer.getY() + 1.126;
            z = wearer.getZ();
        }

        void finish() {
            // Exposes stop() to the outer class for world changes.
            stop();
        }

        @Override
        public void tick() {
            Firing state = active(wearer);
            if (state == null || wearer.isRemoved()) {
                stop();
                return;
            }
            double peak = 0.0;
            for (double value : state.throttles) peak = Math.max(peak, value);
            volume = (float) (0.18 * peak);
            x = wearer.getX();
            y = wearer.getY() + 1.126;
            z = wearer.getZ();
        }
    }

    private JetpackEffects() {}
}
