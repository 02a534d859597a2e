package com.obrolio.stellarascent.world.huge;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Decodes a chunk section and reports whether its bytes differ from the current encoding. */
public final class ExactSectionRead {
	public static boolean changed(boolean previouslyRead, ByteBuf incoming,
			Consumer<ByteBuf> writeCurrent, Runnable decode, BooleanSupplier reusable) {
		return changed(previouslyRead, incoming, writeCurrent, decode, reusable, null);
	}

	public static boolean changed(boolean previouslyRead, ByteBuf incoming,
			Consumer<ByteBuf> writeCurrent, Runnable decode, BooleanSupplier reusable,
			Runnable differentBytes) {
		// The first read has nothing to compare with, so it always counts as changed.
		if (!previouslyRead) {
			decode.run();
			return true;
		}
		ByteBuf previous = null;
		boolean certify;
		try {
			try {
				// The current encoding is captured before decoding, because decode overwrites the
				// state it comes from.
				if (reusable.getAsBoolean()) {
					// This copy/encode and the eventual decode are synchronous. If that
					// contract ever weakens, duplicate the ref-counted input before scheduling.
					previous = PooledByteBufAllocator.DEFAULT.buffer(256);
					writeCurrent.accept(previous);
					certify = true;
				} else certify = false;
			} catch (RuntimeException uncertifiable) {
				// Encoding the current section failed; decode without comparing.
				certify = false;
			}
			int start = incoming.readerIndex();
			// Report differing bytes before the decode consumes the input.
			if (certify && differentBytes != null) {
				try {
					int length = previous.readableBytes();
					if (incoming.readableBytes() < length
							|| !ByteBufUtil.equals(previous, previous.readerIndex(), incoming, start, length)) {
						differentBytes.run();
					}
				} catch (RuntimeException ignored) {
					// The comparison after decoding still decides the result.
				}
			}
			decode.run();
			if (!certify) return true; // Without a captured copy, treat the section as changed.
			try {
				// Compares exactly the bytes the decode consumed, so trailing data in the buffer
				// is ignored.
				int length = incoming.readerIndex() - start;
				return !reusable.getAsBoolean() || length != previous.readableBytes()
						|| !ByteBufUtil.equals(previous, previous.readerIndex(), incoming, start, length);
			} catch (RuntimeException uncertifiable) {
				// If the comparison fails, report the section as changed.
				return true;
			}
		} finally {
			// The pooled buffer is always released, even when encoding or decoding throws.
			if (previous != null) previous.release();
		}
	}

	private ExactSectionRead() {}
}
