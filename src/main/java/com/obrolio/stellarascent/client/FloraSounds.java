/*
 * Plays synthesized voices for plant reaction packets. When the block entity at the packet's root
 * still has the same genome, `play` also triggers the matching animation. It then limits playback
 * to four voices, tracked by their end times in `ACTIVE`, with at least 30 ms between starts. Each
 * accepted packet becomes a `BotanicalSound` that resolves to a single streamed sound, and its
 * audio is PCM made by `FloraVoice.synthesize` on the non-critical IO pool. `STREAMS` counts every
 * PCM stream created, and `streamed` reports that count.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.FloraReactionPacket;
import com.obrolio.stellarascent.world.flora.FloraBlockEntity;
import com.obrolio.stellarascent.world.flora.FloraVoice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;

import org.lwjgl.BufferUtils;

/** Plays synthesized plant voices, limiting how many overlap. */
public final class FloraSounds {
    /**
     * Earliest `System.nanoTime` value at which a new voice may start.
     */
    private static long nextSlot;
    /**
     * Projected end times of the voices started, in start order; expired entries are pruned on
     * each `play`.
     */
    private static final ArrayDeque<Long> ACTIVE = new ArrayDeque<>();
    /**
     * Atomic because `Pcm` instances are built on the IO pool, not the thread calling `play`.
     */
    private static final AtomicInteger STREAMS = new AtomicInteger();

    public static int streamed() { return STREAMS.get(); }

    public static void play(final FloraReactionPacket p) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The seed check skips animating a different plant that now stands at the same root.
        if (mc.level.getBlockEntity(p.root()) instanceof FloraBlockEntity be
                && be.genome().seed() == p.genome())
            be.animate(FloraVoice.Action.values()[p.action()]);
        final long now = System.nanoTime();
        // Pruning comes before the limit check, so finished voices free their slots. Four live
        // voices, or a packet within 30 ms of the last start, drop the sound but not the animation
        // above.
        ACTIVE.removeIf(end -> end < now);
        if (ACTIVE.size() >= 4 || now < nextSlot) return;
        nextSlot = now + 30_000_000L;
        // Converts the action's duration from seconds to nanoseconds; for example, 0.8 s becomes
        // 800,000,000 ns after `now`.
        ACTIVE.addLast(now + (long) (FloraVoice.duration(
                FloraVoice.Action.values()[p.action()]) * 1_000_000_000D));
        mc.getSoundManager().play(new BotanicalSound(p));
    }

    private static final class BotanicalSound extends AbstractSoundInstance {
        final FloraReactionPacket packet;

        BotanicalSound(final FloraReactionPacket p) {
            // The location is `stellarascent:plant/<action>`, lowercased with `Locale.ROOT` so the
            // path does not depend on the system locale.
            super(ResourceLocation.fromNamespaceAndPath("stellarascent",
                            "plant/" + FloraVoice.Action.values()[p.action()].name()
                                    .toLowerCase(Locale.ROOT)),
                    SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            packet = p;
            x = p.position().x;
            y = p.position().y;
            z = p.position().z;
            // Harvest plays at a tenth of the volume (0.065 against 0.65) and with an attenuation
            // distance of 8 against 32.
            volume = FloraVoice.Action.values()[p.action()] == FloraVoice.Action.HARVEST
                    ? 0.065F : 0.65F;
            sound = new Sound(location, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F),
                    1, Sound.Type.FILE, true, false,
                    FloraVoice.Action.values()[p.action()] == FloraVoice.Action.HARVEST ? 8 : 32);
        }

        @Override
        public WeighedSoundEvents resolve(final SoundManager manager) {
            final var event = new WeighedSoundEvents(location,
                    "subtitles.stellarascent.plant." + FloraVoice.Action.values()[packet.action()]
                            .name().toLowerCase(Locale.ROOT));
            event.addSound(sound);
            return event;
        }

        @Override
        public CompletableFuture<AudioStream> getStream(final SoundBufferLibrary buffers,
                final Sound ignored, final boolean loop) {
            // Ignores the buffer library and the passed sound, and synthesizes the samples off the
            // calling thread; `loop` has no effect.
            return CompletableFuture.supplyAsync(() -> (AudioStream) new Pcm(
                            FloraVoice.synthesize(packet.genome(),
                                    FloraVoice.Action.values()[packet.action()])),
                    Util.nonCriticalIoPool());
        }
    }

    private static final class Pcm implements AudioStream {
        private short[] samples;
        private int offset;

        Pcm(final short[] samples) {
            this.samples = samples;
            STREAMS.incrementAndGet();
        }

        @Override
        public AudioFormat getFormat() {
            // 22050 Hz, 16-bit, mono, signed, little-endian, which must match how `read` packs
            // each `short`.
            return new AudioFormat(22050F, 16, 1, true, false);
        }

        @Override
        public ByteBuffer read(final int bytes) {
            // Returns at most `bytes / 2` samples; for example, 4096 bytes with 1000 samples left
            // gives 1000 samples (2000 bytes), and an exhausted stream returns an empty buffer.
            final int n = Math.min(bytes / 2, samples.length - offset);
            final ByteBuffer out = BufferUtils.createByteBuffer(n * 2)
                    .order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n; i++) out.putShort(samples[offset++]);
            return out.flip();
        }

        @Override
        public void close() {
            // Drops the sample array, so any later `read` returns an empty buffer.
            samples = new short[0];
            offset = 0;
        }
    }

    private FloraSounds() { }
}
