/*
 * Counts and times upload drains, polls and jobs on the render thread, but only when all three
 * system properties are true; otherwise the methods return early. begin methods return 0 when
 * inactive, and end methods treat 0 as not started. LIFETIME accumulates for the whole process,
 * while measured covers only the window from reset to report.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.systems.RenderSystem;

public final class NativeUploadProbe {
	private static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
			&& Boolean.getBoolean("stellarascent.hugeClientPerformance")
			&& Boolean.getBoolean("stellarascent.hugeClientPerformanceExtendedValidation");
	private static final NativeUploadTotals LIFETIME = new NativeUploadTotals();
	private static NativeUploadTotals measured;

	private static boolean owner() {
		return ENABLED && RenderSystem.isOnRenderThread();
	}

	public static long beginDrain() {
		if (!owner()) return 0;
		LIFETIME.drain();
		if (measured != null) measured.drain();
		// The returned start time is handed back to endDrain, which feeds the drain timing.
		return GpuFrameTimings.cpuStart();
	}

	public static void poll(boolean budgeted, boolean deferred, boolean jobAvailable, boolean closing) {
		if (!owner()) return;
		LIFETIME.poll(budgeted, deferred, jobAvailable, closing);
		if (measured != null) measured.poll(budgeted, deferred, jobAvailable, closing);
	}

	public static long beginJob() {
		if (!owner()) return 0;
		// Job hooks are counted apart from the jobs seen by poll, so report can confirm that every
		// polled job passed through this timing wrapper.
		LIFETIME.jobHooks++;
		if (measured != null) measured.jobHooks++;
		return GpuFrameTimings.cpuStart();
	}

	public static void endJob(long started) {
		if (started == 0) return;
		long nanos = System.nanoTime() - started;
		if (measured != null) measured.jobTime(nanos);
		RenderWorkMeter.end("Native original upload job", started);
	}

	public static void endDrain(long started) {
		if (started == 0) return;
		long nanos = System.nanoTime() - started;
		if (measured != null) measured.drainTime(nanos);
		RenderWorkMeter.end("Native original upload drain", started);
	}

	public static void assertWeaving() {
		if (!ENABLED) return;
		RenderSystem.assertOnRenderThread();
		LIFETIME.assertLive();
	}

	/**
	 * Resetting requires the lifetime counters to be live already, since assertWeaving throws
	 * otherwise.
	 */
	static void reset() {
		if (!ENABLED) return;
		assertWeaving();
		measured = new NativeUploadTotals();
	}

	static void report(int frames) {
		if (!ENABLED) return;
		RenderSystem.assertOnRenderThread();
		var totals = measured;
		// The window is cleared before checking, so a failing report still ends it and another
		// needs a new reset.
		measured = null;
		if (totals == null) throw new IllegalStateException("Native upload probe never started");
		totals.assertLive();
		if (totals.jobs != totals.jobHooks)
			throw new IllegalStateException("Native upload timing wrapper did not cover every polled job");
		StellarAscent.LOGGER.info(
				"NATIVE ORIGINAL UPLOAD GATE VERIFIED: frames={} drains={} polls={} gatedPolls={} deferredPolls={} jobs={} jobHooks={} closedBypass={} maxDrainMS={} maxSingleJobMS={} lifetimeDrains={} lifetimeGated={} lifetimeJobs={}; original1ms frame budget, first-job progress, FIFO poll and closed-disposal bypass preserved",
				frames, totals.drains, totals.polls, totals.gated, totals.deferred, totals.jobs,
				totals.jobHooks, totals.closedBypass, totals.maxDrainNanos / 1.0e6,
				totals.maxJobNanos / 1.0e6, LIFETIME.drains, LIFETIME.gated, LIFETIME.jobs);
	}

	private NativeUploadProbe() {
	}
}
