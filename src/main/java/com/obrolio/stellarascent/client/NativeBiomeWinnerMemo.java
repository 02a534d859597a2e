/*
 * Memoizes, per thread, the coordinates that a query's single source lookup used, so a repeated
 * query with the same seed and position gets its result from fresh at those coordinates instead of
 * rerunning original. Scopes opened by begin or reference chain through CURRENT and must close in
 * reverse order, and an open reference scope stops begin from handing out storage. On a miss,
 * query pushes a Frame, runs original, and the sourceLookup and sourceResult hooks fill that
 * frame. When ENABLED, each closed scope adds its counts to the global LongAdder totals.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

public final class NativeBiomeWinnerMemo {
	/**
	 * When false, memoization still runs, but no validation capture is claimed and no totals are
	 * recorded.
	 */
	public static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
			&& Boolean.getBoolean("stellarascent.nativeBiomeWinnerPrototype")
			&& !Boolean.getBoolean("stellarascent.nativeBiomeDistanceCache")
			&& !Boolean.getBoolean("stellarascent.nativeBiomeDistanceReplay")
			&& !Boolean.getBoolean("stellarascent.originalBiomeMath")
			&& !Boolean.getBoolean("stellarascent.referenceNativeBiomeDistance");
	/**
	 * Slots use the low four bits of x, z and y, giving 16*16*16 = 4096 entries, so positions
	 * equal modulo 16 on every axis share a slot and evict each other.
	 */
	static final int CAPACITY = 4096;
	/**
	 * A query that arrives while all frames are in use is bypassed.
	 */
	static final int MAX_DEPTH = 32;

	@FunctionalInterface
	public interface Original<D, P, R> {
		R get(D delegate, P point);
	}

	@FunctionalInterface
	public interface Fresh<S, R> {
		R get(S source, int x, int y, int z);
	}

	public record Totals(long jobs, long calls, long hits, long misses, long bypasses) {
	}

	private static final LongAdder JOBS = new LongAdder();
	private static final LongAdder CALLS = new LongAdder();
	private static final LongAdder HITS = new LongAdder();
	private static final LongAdder MISSES = new LongAdder();
	private static final LongAdder BYPASSES = new LongAdder();
	private static final ThreadLocal<Workspace> STORAGE = ThreadLocal.withInitial(Workspace::new);
	private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<Totals> LAST = new ThreadLocal<>();
	private static final ThreadLocal<Integer> REFERENCES = ThreadLocal.withInitial(() -> 0);

	private static final class Workspace {
		final int[] epochs = new int[CAPACITY];
		final int[] xs = new int[CAPACITY];
		final int[] ys = new int[CAPACITY];
		final int[] zs = new int[CAPACITY];
		final int[] wx = new int[CAPACITY];
		final int[] wy = new int[CAPACITY];
		final int[] wz = new int[CAPACITY];
		final long[] seeds = new long[CAPACITY];
		/**
		 * A slot counts only when its epochs entry equals the reading scope's epoch, so starting a
		 * scope hides all older entries without clearing any array.
		 */
		int epoch;

		int next() {
			// On wraparound every tag is cleared and numbering restarts at 1; 0 is never handed
			// out, so untouched all-zero tags never match.
			if (++epoch == 0) {
				Arrays.fill(epochs, 0);
				epoch = 1;
			}
			return epoch;
		}
	}

	private static final class Frame {
		Object manager;
		Object source;
		Object result;
		int x;
		int y;
		int z;
		int lookups;
		boolean completed;
		boolean invalid;

		void start(Object manager, Object source) {
			this.manager = manager;
			this.source = source;
		}

		/**
		 * Drops object references and flags so a reused frame carries nothing into the next miss.
		 */
		void clear() {
			result = null;
			source = null;
			manager = null;
			lookups = 0;
			z = 0;
			y = 0;
			x = 0;
			invalid = false;
			completed = false;
		}
	}

	public static final class Scope implements AutoCloseable {
		private final Scope previous;
		private final Workspace cells;
		private final int epoch;
		private final Frame[] frames = new Frame[MAX_DEPTH];
		private int depth;
		/**
		 * Nonzero while bypass runs original; hooks and nested queries then ignore the frame
		 * stack.
		 */
		private int suppressed;
		/**
		 * REFERENCES value to restore on close; -1 marks a begin scope, which leaves that count
		 * alone.
		 */
		private int referenceDepth = -1;
		private long calls;
		private long hits;
		private long misses;
		private long bypasses;
		private boolean closed;
		private NativeBiomeWinnerValidation.Capture capture;

		private Scope(Scope previous, Workspace cells) {
			this.previous = previous;
			this.cells = cells;
			this.epoch = cells == null ? 0 : cells.next();
		}

		public long calls() {
			return calls;
		}

		public long hits() {
			return hits;
		}

		public long misses() {
			return misses;
		}

		public long bypasses() {
			return bypasses;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			// Closing out of order or while a query is still running would break the thread's
			// scope chain, so it is refused.
			if (CURRENT.get() != this || depth != 0 || suppressed != 0) {
				throw new IllegalStateException("Biome winner scope escaped its owned query stack");
			}
			closed = true;
			try {
				if (capture != null) {
					NativeBiomeWinnerValidation.finish(capture);
				}
			} finally {
				capture = null;
				for (Frame frame : frames) {
					if (frame != null) {
						frame.clear();
					}
				}
				if (previous == null) {
					CURRENT.remove();
				} else {
					CURRENT.set(previous);
				}
				if (referenceDepth >= 0) {
					// Restoring 0 removes the entry, which then reads back as 0 through the
					// initial value.
					if (referenceDepth == 0) REFERENCES.remove();
					else REFERENCES.set(referenceDepth);
				}
				if (ENABLED && cells != null) {
					JOBS.increment();
					CALLS.add(calls);
					HITS.add(hits);
					MISSES.add(misses);
					BYPASSES.add(bypasses);
					LAST.set(new Totals(1, calls, hits, misses, bypasses));
				}
			}
		}
	}

	public static Scope begin(boolean eligible) {
		// While any reference scope is open, REFERENCES is above 0, so the scope gets no workspace
		// and its queries fall back to original.
		Scope scope = new Scope(CURRENT.get(), eligible && REFERENCES.get() == 0 ? STORAGE.get() : null);
		if (ENABLED && scope.cells != null) scope.capture = NativeBiomeWinnerValidation.claim();
		CURRENT.set(scope);
		return scope;
	}

	public static Scope reference() {
		int old = REFERENCES.get();
		Scope scope = new Scope(CURRENT.get(), null);
		scope.referenceDepth = old;
		REFERENCES.set(old + 1);
		CURRENT.set(scope);
		return scope;
	}

	public static boolean active() {
		Scope scope = CURRENT.get();
		return scope != null && scope.cells != null;
	}

	public static Totals totals() {
		return new Totals(JOBS.sum(), CALLS.sum(), HITS.sum(), MISSES.sum(), BYPASSES.sum());
	}

	static Totals lastJob() { return LAST.get(); }

	/**
	 * For x=17, y=3, z=-1: 1 | (15<<4) | (3<<8) = 1 + 240 + 768 = 1009; negative values wrap
	 * through the mask.
	 */
	static int slot(int x, int y, int z) {
		return (x & 15) | ((z & 15) << 4) | ((y & 15) << 8);
	}

	private static Frame frame() {
		Scope scope = CURRENT.get();
		// Hooks reach only the innermost pending miss, and none at all while a bypass is running.
		return scope != null && scope.suppressed == 0 && scope.depth != 0
				? scope.frames[scope.depth - 1] : null;
	}

	public static void sourceLookup(Object manager, Object source, int x, int y, int z) {
		Frame f = frame();
		if (f == null) return;
		// The first lookup records coordinates only if it comes from the manager and source the
		// miss started with; any second or mismatched lookup spoils the frame.
		if (++f.lookups == 1 && f.manager == manager && f.source == source) {
			f.x = x;
			f.y = y;
			f.z = z;
		} else {
			f.invalid = true;
		}
	}

	public static void sourceResult(Object manager, Object source, Object result) {
		Frame f = frame();
		if (f == null) return;
		// A result counts only after exactly one lookup, and only once.
		if (f.lookups != 1 || f.completed || f.manager != manager || f.source != source) {
			f.invalid = true;
			return;
		}
		f.completed = true;
		f.result = result;
	}

	private static <D, P, R> R bypass(Scope scope, D delegate, P point, Original<D, P, R> original) {
		if (scope == null) return original.get(delegate, point);
		// Raising suppressed makes frame() return null and makes nested queries bypass, so lookups
		// inside this call reach no outer frame.
		scope.suppressed++;
		try {
			return original.get(delegate, point);
		} finally {
			scope.suppressed--;
		}
	}

	public static <D, P, S, R> R query(Object manager, S source, long seed, int x, int y, int z,
			boolean eligible, P point, D delegate, Original<D, P, R> original, Fresh<S, R> fresh) {
		Scope scope = CURRENT.get();
		if (scope == null || scope.cells == null) return bypass(scope, delegate, point, original);
		scope.calls++;
		if (!eligible || scope.suppressed != 0 || scope.depth == MAX_DEPTH) {
			scope.bypasses++;
			return bypass(scope, delegate, point, original);
		}
		Workspace c = scope.cells;
		int slot = slot(x, y, z);
		// Seed and all three coordinates are compared because many positions and seeds map to one
		// slot.
		if (c.epochs[slot] == scope.epoch && c.seeds[slot] == seed
				&& c.xs[slot] == x && c.ys[slot] == y && c.zs[slot] == z) {
			int wx = c.wx[slot];
			int wy = c.wy[slot];
			int wz = c.wz[slot];
			R result;
			scope.hits++;
			// The hit result is built by fresh at the stored coordinates and is not checked
			// against original.
			result = fresh.get(source, wx, wy, wz);
			if (scope.capture != null) scope.capture.hit(seed, x, y, z, wx, wy, wz);
			return result;
		}
		scope.misses++;
		int depth = scope.depth;
		Frame f = scope.frames[depth];
		// Frames are created on first use and reused by depth.
		if (f == null) scope.frames[depth] = f = new Frame();
		f.start(manager, source);
		scope.depth = depth + 1;
		try {
			R result = original.get(delegate, point);
			// Caching needs one valid lookup, a recorded result, and original returning that same
			// object by identity; otherwise the result is still returned but counted as a bypass.
			if (f.invalid || f.lookups != 1 || !f.completed || result != f.result) {
				scope.bypasses++;
				return result;
			}
			// Overwrites whatever entry held this slot before.
			c.seeds[slot] = seed;
			c.xs[slot] = x;
			c.ys[slot] = y;
			c.zs[slot] = z;
			c.wx[slot] = f.x;
			c.wy[slot] = f.y;
			c.wz[slot] = f.z;
			c.epochs[slot] = scope.epoch;
			return result;
		} finally {
			f.clear();
			scope.depth--;
		}
	}

	private NativeBiomeWinnerMemo() {
	}
}
