/*
 * Tracks presentation time that grows with wall-clock nanoseconds on each render frame, but only
 * while a world is loaded and unpaused. It feeds that local time to a SnapshotClock, which turns
 * server ticks, divided by 20, into sampled seconds. Playback starts once, on the first client
 * tick that has a world, a player, no open screen and an active universe. reset clears the clock
 * so playback can start again.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.SnapshotClock;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Render-frame presentation clock. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class StellarRenderClock {
	private static final SnapshotClock CLOCK = new SnapshotClock();
	private static long lastNanos = System.nanoTime();
	private static double elapsed;
	private static long frameId;
	private static boolean playbackStarted;
	private StellarRenderClock() {}

	public static long frameId() { return frameId; }
	private static double local() { return elapsed; }
	public static double presentationTime() { return elapsed; }

	@SubscribeEvent
	public static void frame(RenderFrameEvent.Pre event) {
		frameId++;
		long now = System.nanoTime();
		Minecraft mc = Minecraft.getInstance();
		// Wall-clock time only accumulates while a world is loaded and not paused.
		if (mc.level != null && !mc.isPaused()) elapsed += Math.max(0L, now - lastNanos) * 1.0E-9;
		// Advanced even while paused, so the next running frame does not count the paused span.
		lastNanos = now;
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// One-shot: playbackStarted stays true until reset.
		if (!playbackStarted && mc.level != null && mc.player != null && mc.screen == null
				&& ClientUniverse.active()) {
			CLOCK.beginPlayback(local());
			playbackStarted = true;
		}
	}

	/**
	 * Without an explicit rate, the simulation rate defaults to 1.0.
	 */
	public static void receive(long serverTick) { CLOCK.receive(serverTick / 20.0, local(), 1.0); }
	public static void receive(long serverTick, double simulationRate) { CLOCK.receive(serverTick / 20.0, local(), simulationRate); }

	public static double seconds() { return CLOCK.sample(local()); }

	public static void reset() {
		CLOCK.reset();
		elapsed = 0.0;
		// Restarting lastNanos stops the next frame from adding time that passed before the reset.
		lastNanos = System.nanoTime();
		playbackStarted = false;
	}
}
