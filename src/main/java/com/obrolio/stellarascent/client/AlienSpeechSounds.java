/*
 * Plays recorded alien speech phrases on the client. play prunes finished or stale entries from
 * ACTIVE, then starts at most one Spoken per speaker UUID and no more than three at once. Spoken
 * follows its entity, and when the engine asks for a stream it calls samples on an IO pool.
 * samples decodes the phrase's .ogg, recolours it for the speaker's voice, and keeps the result in
 * an LRU cache of 64 entries. activePosition reads ACTIVE, and logout empties both maps.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.AlienSpeechPacket;
import com.obrolio.stellarascent.world.huge.AlienSpeech;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.lwjgl.BufferUtils;

@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class AlienSpeechSounds {
	/**
	 * Cache key built from the phrase and the voice derived from the genome, so genomes that map
	 * to the same voice share one entry.
	 */
	private record Key(int phrase, int voice) {}
	// Access-ordered so the first key is the least recently used
	private static final Map<Key, short[]> CACHE = new LinkedHashMap<>(32, 0.75f, true);
	private static final Map<UUID, Spoken> ACTIVE = new HashMap<>();
	private static final AtomicInteger STREAMS = new AtomicInteger();

	static int streamed() {
		return STREAMS.get();
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Clears both maps on logout. CACHE is locked because stream threads access it too.
		ACTIVE.clear();
		synchronized (CACHE) { CACHE.clear(); }
	}

	public static void play(AlienSpeechPacket packet) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		// An entry is dropped when it is stopped, belongs to another level, is older than 10 s, or
		// is older than 0.5 s yet not active in the sound manager. The half-second grace keeps a
		// just-started instance that is not yet reported active.
		ACTIVE.values().removeIf(spoken -> spoken.isStopped() || spoken.level != mc.level
				|| System.nanoTime() - spoken.started > 10_000_000_000L
				|| System.nanoTime() - spoken.started > 500_000_000L && !mc.getSoundManager().isActive(spoken));
		// A speaker that is already talking is ignored until its entry is pruned.
		if (ACTIVE.containsKey(packet.uuid()) || ACTIVE.size() >= 3) return;
		Spoken spoken = new Spoken(packet);
		ACTIVE.put(packet.uuid(), spoken);
		mc.getSoundManager().play(spoken);
	}

	static Vec3 activePosition(UUID id) {
		Spoken s = ACTIVE.get(id);
		// Returns null when the speaker has no active phrase. Otherwise it returns the position
		// last set by Spoken.tick.
		return s == null ? null : new Vec3(s.getX(), s.getY(), s.getZ());
	}

	static short[] samples(AlienSpeechPacket packet) {
		// The lookup and the insert are locked separately and decoding happens between them, so
		// two streams for the same key may decode concurrently. The later put replaces the earlier
		// one.
		Key key = new Key(packet.phrase(), AlienSpeech.voice(packet.genome()));
		synchronized (CACHE) {
			short[] value = CACHE.get(key);
			if (value != null) return value;
		}
		ResourceLocation path = ResourceLocation.fromNamespaceAndPath("stellarascent", "sounds/"
				+ AlienSpeech.clip(packet.phrase(), AlienSpeech.recording(packet.genome())) + ".ogg");
		try (InputStream input = Minecraft.getInstance().getResourceManager().open(path);
			 JOrbisAudioStream decoder = new JOrbisAudioStream(input)) {
			AudioFormat format = decoder.getFormat();
			// Only 22050 Hz mono clips are accepted, matching the fixed format Pcm reports.
			if (format.getChannels() != 1 || format.getSampleRate() != 22_050F)
				throw new IOException("Speech must be 22050 Hz mono");
			ByteBuffer bytes = decoder.readAll().order(ByteOrder.LITTLE_ENDIAN);
			// 441,000 bytes is 220,500 16-bit samples, which is 10 s at 22050 Hz.
			if (bytes.remaining() > 441_000) throw new IOException("Oversized speech clip");
			short[] dry = new short[bytes.remaining() / 2];
			for (int i = 0; i < dry.length; i++) dry[i] = bytes.getShort();
			short[] coloured = AlienSpeech.colour(dry, key.voice());
			synchronized (CACHE) {
				CACHE.put(key, coloured);
				// Because the map is access-ordered, get moves a key to the end. The first key is
				// therefore the least recently used, and it is evicted when size exceeds 64.
				if (CACHE.size() > 64) CACHE.remove(CACHE.keySet().iterator().next());
				return coloured;
			}
		} catch (IOException e) {
			// Wrapping the IOException lets the supplier in getStream throw it, which fails the
			// stream future.
			throw new CompletionException(e);
		}
	}

	private static final class Spoken extends AbstractTickableSoundInstance {
		final AlienSpeechPacket packet;
		final ClientLevel level;
		/**
		 * Start time read by play's pruning of ACTIVE.
		 */
		final long started = System.nanoTime();
		private int ticks;

		Spoken(AlienSpeechPacket speechPacket) {
			super(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath(
					"stellarascent", "speech/" + speechPacket.phrase())),
					SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
			packet = speechPacket;
			level = Minecraft.getInstance().level;
			this.x = speechPacket.position().x;
			this.y = speechPacket.position().y;
			this.z = speechPacket.position().z;
			this.volume = 0.85F;
			this.pitch = AlienSpeech.pitch(speechPacket.genome());
			this.sound = new Sound(this.location, ConstantFloat.of(1F), ConstantFloat.of(1F), 1,
					Sound.Type.FILE, true, false, 48);
		}

		@Override
		public void tick() {
			// 180 ticks is 9 s at 20 ticks per second. The sound also stops when the client
			// switches level.
			if (++ticks > 180 || Minecraft.getInstance().level != level) {
				stop();
				return;
			}
			// Follow the speaking entity while it is loaded
			Entity entity = level.getEntity(packet.entity());
			// The UUID check guards against the network id now naming a different entity. If the
			// entity is unloaded, the sound stays at its last position.
			if (entity != null && entity.getUUID().equals(packet.uuid())) {
				if (!entity.isAlive()) stop();
				else {
					x = entity.getX();
					y = entity.getEyeY();
					z = entity.getZ();
				}
			}
		}

		@Override
		public WeighedSoundEvents resolve(SoundManager manager) {
			WeighedSoundEvents e = new WeighedSoundEvents(this.location,
					String.format(Locale.ROOT, "subtitles.stellarascent.speech.%02d", packet.phrase()));
			e.addSound(this.sound);
			return e;
		}

		@Override
		public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound ignored, boolean loop) {
			return CompletableFuture.supplyAsync(() -> {
				try {
					return new Pcm(samples(packet));
				} catch (RuntimeException e) {
					StellarAscent.LOGGER.warn("Unable to decode alien phrase {}", packet.phrase(), e);
					throw e;
				}
			}, Util.nonCriticalIoPool());
		}
	}

	private static final class Pcm implements AudioStream {
		private short[] samples;
		private int index;

		Pcm(short[] data) {
			samples = data;
			STREAMS.incrementAndGet();
		}

		@Override
		public AudioFormat getFormat() {
			return new AudioFormat(22050F, 16, 1, true, false);
		}

		@Override
		public ByteBuffer read(int size) {
			// Same copying as the synthesized Pcm: at most size / 2 samples per call, and empty
			// once exhausted.
			int n = Math.min(size / 2, samples.length - index);
			ByteBuffer out = BufferUtils.createByteBuffer(n * 2).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < n; i++) out.putShort(samples[index++]);
			return out.flip();
		}

		@Override
		public void close() {
			// Drops the samples array reference, which may be the cached array. The cache keeps
			// its own copy of the reference.
			samples = new short[0];
			index = 0;
		}
	}

	private AlienSpeechSounds() {}
}
