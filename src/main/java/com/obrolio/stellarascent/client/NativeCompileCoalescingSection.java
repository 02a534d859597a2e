/*
 * Per-section hooks: the current Tracked record, the player-dirty epoch, and a way to restore
 * dirty marks.
 */
package com.obrolio.stellarascent.client;

public interface NativeCompileCoalescingSection {
	NativeCompileCoalescing.Tracked stellarAscent$coalescing();

	void stellarAscent$coalescing(NativeCompileCoalescing.Tracked value);

	long stellarAscent$playerDirtyEpoch();

	void stellarAscent$restoreDirty(boolean player);
}
