/*
 * Stores up to a fixed number of tuples (a seed, integer coordinates, three double offsets and a
 * double result) in parallel arrays, then exposes them through a read-only Snapshot. append fills
 * every field of slot `completed` before it publishes the incremented volatile count, so a reader
 * that sees the new size also sees that tuple. freeze stops further appends and fixes the snapshot
 * length once, and every later call returns that same Snapshot.
 */
package com.obrolio.stellarascent.client;

final class NativeBiomeReplayTrace {
	private final long[] seeds;
	private final long[] dxs;
	private final long[] dys;
	private final long[] dzs;
	private final long[] results;
	private final int[] xs;
	private final int[] ys;
	private final int[] zs;
	private volatile int completed;
	private volatile boolean frozen;
	private Snapshot snapshot;

	NativeBiomeReplayTrace(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("Replay capacity");
		}
		seeds = new long[capacity];
		dxs = new long[capacity];
		dys = new long[capacity];
		dzs = new long[capacity];
		results = new long[capacity];
		xs = new int[capacity];
		ys = new int[capacity];
		zs = new int[capacity];
	}

	boolean append(long seed, int x, int y, int z, double dx, double dy, double dz, double result) {
		int at = completed;
		// Returns false without writing once frozen or when every slot is used.
		if (frozen || at >= seeds.length) {
			return false;
		}
		seeds[at] = seed;
		xs[at] = x;
		ys[at] = y;
		zs[at] = z;
		// Doubles are kept as raw bits so NaN payloads and negative zero come back unchanged.
		dxs[at] = Double.doubleToRawLongBits(dx);
		dys[at] = Double.doubleToRawLongBits(dy);
		dzs[at] = Double.doubleToRawLongBits(dz);
		results[at] = Double.doubleToRawLongBits(result);
		completed = at + 1;
		return true;
	}

	int size() {
		return completed;
	}

	int capacity() {
		return seeds.length;
	}

	synchronized Snapshot freeze() {
		if (snapshot == null) {
			frozen = true;
			snapshot = new Snapshot(completed);
		}
		return snapshot;
	}

	final class Snapshot {
		private final int size;

		private Snapshot(int size) {
			this.size = size;
		}

		int size() {
			return size;
		}

		long seed(int at) {
			check(at);
			return seeds[at];
		}

		int x(int at) {
			check(at);
			return xs[at];
		}

		int y(int at) {
			check(at);
			return ys[at];
		}

		int z(int at) {
			check(at);
			return zs[at];
		}

		double dx(int at) {
			check(at);
			return Double.longBitsToDouble(dxs[at]);
		}

		double dy(int at) {
			check(at);
			return Double.longBitsToDouble(dys[at]);
		}

		double dz(int at) {
			check(at);
			return Double.longBitsToDouble(dzs[at]);
		}

		/**
		 * Gives raw bits rather than a double so results can be compared bit for bit, NaNs
		 * included.
		 */
		long resultBits(int at) {
			check(at);
			return results[at];
		}

		private void check(int at) {
			// Only indexes below the size fixed at freeze time can be read.
			if (at < 0 || at >= size) {
				throw new IndexOutOfBoundsException("Incomplete replay tuple");
			}
		}
	}
}
