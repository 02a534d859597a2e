/*
 * Plays a single looping wind sound on the client while the player's eyes are under open sky and
 * the sampled gale exceeds 0.02. The tick handler recomputes a target strength each client tick
 * and creates a new loop when the old one has stopped. The loop eases its volume toward that
 * target and stops itself once it has faded out.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Looping gale sound whose volume eases toward the local wind strength under open sky. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class WindAmbience {
    /**
     * The current loop, or null when no world is loaded or none has started.
     */
    private static Loop loop;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            if (loop != null) loop.finish();
            loop = null;
            return;
        }
        var sample = PlanetWeatherRenderer.sample(mc.player.getEyePosition(), 1f);
        // Gale is clamped to 1, so the loop's volume aims at most at 0.23.
        float strength = sample == null || sample.weather().gale() <= 0.02
                || !PlanetWeatherRenderer.openSky(mc, mc.player.getEyePosition())
                ? 0f : (float) Math.min(1.0, sample.weather().gale());
        if (strength > 0f && (loop == null || loop.isStopped())) {
            loop = new Loop();
            mc.getSoundManager().play(loop);
        }
        if (loop != null) loop.target = strength;
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        float target;

        Loop() {
            super(SoundEvents.ELYTRA_FLYING, SoundSource.WEATHER, RandomSource.create());
            looping = true;
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
            volume = 0.001f;
            pitch = 0.65f;
        }

        void finish() {
            stop();
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.player == null) {
                stop();
                return;
            }
            // Closes 8% of the gap per tick toward target * 0.23; from 0.23 with target 0 it falls
            // below 0.002 after about 57 ticks and stops.
            volume += (target * 0.23f - volume) * 0.08f;
            if (target == 0f && volume < 0.002f) stop();
            // Pitch wobbles up to 0.035 around 0.65 with a period of about 157 game ticks.
            pitch = 0.65f + 0.035f * (float) Math.sin(mc.level.getGameTime() * 0.04);
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    private WindAmbience() {
    }
}
