/*
 * Plays client-side alien creature sounds from packets. play filters each request in turn: two
 * sounds per game tick, VOCAL requests at least four seconds apart, movement sounds only within 12
 * blocks of the camera, and at most six voices at once. A request that passes starts a synthesized
 * Voice and, for non-whale actions, a quieter vanilla sound at the same spot. The sound engine
 * asks Voice for a stream, and Voice synthesizes the samples on an IO pool and wraps them in a Pcm
 * that hands them out as 22050 Hz 16-bit mono.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.AlienSoundPacket;
import com.obrolio.stellarascent.world.huge.AlienAmbience;
import com.obrolio.stellarascent.world.huge.AlienVoice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;

public final class AlienSounds {
	/**
	 * Counts Pcm streams created by this class. It is never decremented, so streamed reports a
	 * running total.
	 */
	private static final AtomicInteger STREAMS = new AtomicInteger();
	/**
	 * nanoTime before which further VOCAL requests are dropped.
	 */
	private static long nextAmbientNanos;

	public static int streamed() {
		return STREAMS.get();
	}
	// End times (nanoTime) of the synthesized voices still playing
	private static final ArrayDeque<Long> VOICES = new ArrayDeque<>();

	/**
	 * Game time of the last call to play; count holds the requests seen in that tick.
	 */
	private static long tick;
	private static int count;
	public static void play(AlienSoundPacket packet) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		// At most two sounds per game tick
		long now = mc.level.getGameTime();
		if (now != tick) {
			tick = now;
			count = 0;
		}
		// The post-increment lets the calls at count 0 and 1 through and rejects the third.
		// Requests later dropped by other checks still use up this budget.
		if (count++ >= 2) return;
		long clock = System.nanoTime();
		// The packet's action byte indexes Action.values(), so an index outside the enum throws
		// here.
		AlienVoice.Action requested = AlienVoice.Action.values()[packet.action()];
		if (requested == AlienVoice.Action.VOCAL) {
			if (clock < nextAmbientNanos) return;
			nextAmbientNanos = clock + 4_000_000_000L;
		}
		// 144 is 12 squared, so movement actions farther than 12 blocks from the camera are
		// skipped.
		if (AlienAmbience.movement(requested) && mc.gameRenderer.getMainCamera().getPosition()
				.distanceToSqr(packet.position()) > 144) return;
		// Expired end times are purged before the six-voice cap is checked.
		VOICES.removeIf(end -> end < clock);
		if (VOICES.size() >= 6) return;
		// The end time is the voice duration plus 0.2 s. For example, a 1.3 s voice is recorded as
		// clock + 1.5e9 ns.
		VOICES.addLast(clock + (long) ((AlienVoice.duration(AlienVoice.Action.values()[packet.action()], packet.variation()) + 0.2) * 1e9));
		mc.getSoundManager().play(new Voice(packet));
		AlienVoice.Action action = AlienVoice.Action.values()[packet.action()];
		// Whale actions return here and get no layered vanilla sound.
		if (AlienVoice.whale(action)) return;
		String[] calls = {
				"entity.fox.ambient", "entity.parrot.ambient", "entity.frog.ambient",
				"entity.dolphin.ambient", "entity.enderman.ambient", "entity.phantom.ambient",
				"entity.allay.ambient_without_item", "entity.goat.ambient",
				"entity.axolotl.idle_water", "entity.camel.ambient",
				"entity.sniffer.scenting", "entity.warden.ambient"
		};
		// Vanilla sound layered under the synthesized voice
		String soundName = switch (action) {
			case STEP -> "block.mud.step";
			case WING -> "entity.ender_dragon.flap";
			case SWIM -> "entity.fish.swim";
			case TAIL -> "entity.player.attack.sweep";
			case JUMP -> "entity.slime.jump";
			case ATTACK -> "entity.hoglin.attack";
			case HURT -> "entity.strider.hurt";
			case WHALE_CALL -> "entity.warden.ambient";
			case WHALE_BREATH -> "entity.dolphin.blowhole";
			case WHALE_SWEEP -> "entity.ender_dragon.flap";
			case WORM_RUMBLE -> "entity.warden.dig";
			case WORM_BREACH -> "entity.warden.emerge";
			case WORM_DIVE -> "block.gravel.break";
			case WORM_BITE -> "entity.ravager.attack";
			// Other actions pick a vanilla call by genome. floorMod keeps the index in 0..11 even
			// for negative genomes, so genome -1 gives index 11.
			default -> calls[Math.floorMod(packet.genome(), calls.length)];
		};
		SoundEvent event = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.withDefaultNamespace(soundName));
		// Pitch is 0.6 plus (genome >> 8 mod 90) / 100, which ranges from 0.6 to 1.49. For
		// example, genome 0x1234 shifts to 18, giving a pitch of 0.78.
		if (event != null) mc.getSoundManager().play(new SimpleSoundInstance(event, SoundSource.NEUTRAL,
				0.20F * packet.gain() * AlienAmbience.gain(action), 0.6F + Math.floorMod(packet.genome() >> 8, 90) / 100F,
				SoundInstance.createUnseededRandom(), packet.position().x, packet.position().y, packet.position().z));

	}

	private static final class Voice extends AbstractTickableSoundInstance {
		final AlienSoundPacket packet;
		private final Vec3 bearing;
		private int age;

		Voice(AlienSoundPacket voicePacket) {
			super(SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("stellarascent",
					"alien/" + AlienVoice.Action.values()[voicePacket.action()].name().toLowerCase(Locale.ROOT))),
					SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
			packet = voicePacket;
			Vec3 listener = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
			bearing = voicePacket.position().subtract(listener);
			this.x = voicePacket.position().x; this.y = voicePacket.position().y; this.z = voicePacket.position().z;
			// Base volume depends on the action ordinal: 1 → 0.18, 0 → 0.55, 9 and above → 1, and
			// all others → 0.4. It is then scaled by packet gain and ambience gain.
			volume = (voicePacket.action() == 1 ? 0.18F : voicePacket.action() == 0 ? 0.55F : voicePacket.action() >= 9 ? 1F : 0.4F) * voicePacket.gain() * AlienAmbience.gain(AlienVoice.Action.values()[voicePacket.action()]);
			// The stream flag set to true makes the engine call getStream instead of loading a
			// buffered file. The sound attenuates over 48 blocks.
			this.sound = new Sound(this.location, ConstantFloat.of(1F), ConstantFloat.of(1F), 1, Sound.Type.FILE, true, false, 48);
		}

		@Override
		public void tick() {
			// Lifetime in ticks is ceil(duration × 20) + 20. For example, 1.5 s gives 30 + 20 = 50
			// ticks before the sound stops itself.
			if (++age > Math.ceil(AlienVoice.duration(AlienVoice.Action.values()[packet.action()], packet.variation()) * 20) + 20) {
				this.stop(); return;
			}
			// Whale sounds keep their initial offset from the listener
			if (AlienVoice.whale(AlienVoice.Action.values()[packet.action()])) {
				Vec3 listener = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
				// The position is re-anchored to the camera each tick, so whale sounds travel with
				// the listener.
				this.x = listener.x + bearing.x;
				this.y = listener.y + bearing.y;
				this.z = listener.z + bearing.z;
			}
		}

		@Override
		public WeighedSoundEvents resolve(SoundManager manager) {
			// Resolves to an event holding only this instance's sound, with a subtitle key built
			// from the action name.
			WeighedSoundEvents event = new WeighedSoundEvents(this.location,
					"subtitles.stellarascent.alien." + AlienVoice.Action.values()[packet.action()].name().toLowerCase(Locale.ROOT));
			event.addSound(this.sound);
			return event;
		}

		@Override
		public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound ignored, boolean loop) {
			// Synthesis runs on the non-critical IO pool, off the thread that starts the sound.
			return CompletableFuture.supplyAsync(() -> new Pcm(AlienVoice.synthesize(
					packet.genome(), AlienVoice.Action.values()[packet.action()], packet.variation(), packet.size())),
					Util.nonCriticalIoPool());
		}
	}

	private static final class Pcm implements AudioStream {
		private short[] samples;
		private int index;

		Pcm(short[] samples) {
			this.samples = samples;
			STREAMS.incrementAndGet();
		}

		@Override
		public AudioFormat getFormat() {
			return new AudioFormat(22050F, 16, 1, true, false);
		}

		@Override
		public ByteBuffer read(int size) {
			// n is capped by the samples left, so once playback is exhausted an empty buffer is
			// returned. An odd size drops its last byte.
			int n = Math.min(size / 2, samples.length - index);
			ByteBuffer out = BufferUtils.createByteBuffer(n * 2).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < n; i++) out.putShort(samples[index++]);
			return out.flip();
		}

		@Override
		public void close() {
			// Replaces the array so it can be freed. Any later read returns an empty buffer.
			samples = new short[0];
			index = 0;
		}
	}

	private AlienSounds() {}
}
