/*
 * Keeps a bounded set of reusable byte arrays for mesh scratch space; all methods are
 * synchronized. acquire hands out the smallest free array that fits, or allocates a new one, and
 * release returns arrays and evicts the oldest free ones while the total retained bytes exceed
 * limit.
 */
package com.obrolio.stellarascent.client;

import java.util.ArrayList;

final class MeshBytePool {
private final int limit;
private final ArrayList<byte[]> unused = new ArrayList<>();
private int retained;

MeshBytePool(int limit) {
	if (limit < 1) throw new IllegalArgumentException("Mesh scratch budget");
	this.limit = limit;
}

/**
 * Returned arrays can be longer than requested. A new request for 100 bytes allocates
 * highestOneBit(99) << 1 = 128; a request for 1 gives rounded 0 and falls back to exactly 1, as
 * does any rounded size above limit.
 */
synchronized byte[] acquire(int bytes) {
	if (bytes < 1 || bytes > limit) throw new IllegalArgumentException("Mesh scratch size");
	int best = -1;
	for (int i = 0; i < unused.size(); i++) if (unused.get(i).length >= bytes
			&& (best < 0 || unused.get(i).length < unused.get(best).length)) best = i;
	if (best >= 0) {
		byte[] value = unused.remove(best);
		retained -= value.length;
		return value;
	}
	int rounded = Integer.highestOneBit(bytes - 1) << 1;
	return new byte[rounded > 0 && rounded <= limit ? rounded : bytes];
}

synchronized void release(byte[] bytes) {
	// Arrays larger than limit are dropped; otherwise the oldest entries at the front are evicted
	// until the new array fits.
	if (bytes.length > limit) return;
	while (retained + bytes.length > limit && !unused.isEmpty()) retained -= unused.removeFirst().length;
	unused.add(bytes);
	retained += bytes.length;
}

synchronized int retainedBytes() {
	return retained;
}
}
