/*
 * Gives render data access to its coalescing Owner and follow-up queue.
 */
package com.obrolio.stellarascent.client;

public interface NativeCompileCoalescingAccess {
	NativeCompileCoalescing.Owner stellarAscent$compileFollowups();
}
