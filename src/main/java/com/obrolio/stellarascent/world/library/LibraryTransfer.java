/*
 * Collects one file's bytes from chunks that must arrive in order. The constructor limits the
 * declared total to 1 byte up to 4 MiB. append() accepts a chunk only if it carries the same id
 * and total, starts at the current length, holds 1 to 30,000 bytes, does not run past the total,
 * and arrives before the transfer expires. complete() returns the bytes only once the total is
 * reached.
 */
package com.obrolio.stellarascent.world.library;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/** Bounds a chunked transfer and rejects out-of-order or stalled parts. */
public final class LibraryTransfer {
	public static final int CHUNK = 30_000;
	public static final int MAX_BYTES = 4 * 1024 * 1024;
	private final UUID id;
	private final int total;
	private final long started;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public LibraryTransfer(UUID id, int total, long now) {
		if (id == null || total < 1 || total > MAX_BYTES)
			throw new IllegalArgumentException("Contraption file is too large or empty.");
		this.id = id;
		this.total = total;
		this.started = now;
	}

	/**
	 * Returns true exactly when this chunk fills the file. For a total of 70,000, chunks at
	 * offsets 0, 30,000 and 60,000 (the last one 10,000 bytes) return false, false, true.
	 */
	public boolean append(UUID id, int total, int offset, byte[] bytes, long now) {
		if (!this.id.equals(id) || total != this.total || offset != data.size()
			|| bytes.length < 1 || bytes.length > CHUNK || bytes.length > total - offset || expired(now))
			throw new IllegalArgumentException("Contraption transfer expired or arrived out of order. Try again.");
		data.writeBytes(bytes);
		return data.size() == total;
	}

	/**
	 * Expires once more than 30,000 has passed in the caller's clock units since start, or if the
	 * passed time is earlier than the start.
	 */
	public boolean expired(long now) { return now - started > 30_000L || now < started; }
	public byte[] complete() {
		if (data.size() != total) throw new IllegalStateException("Incomplete contraption");
		return data.toByteArray();
	}
}
