/*
 * Accumulates fence and wait statistics for one measurement window and checks them against a frame
 * count.
 */
package com.obrolio.stellarascent.client;

final class SodiumSyncTotals {
   static final int ALREADY_SIGNALED = 37146, TIMEOUT_EXPIRED = 37147, CONDITION_SATISFIED = 37148, WAIT_FAILED = 37149;
   long fences, failedFences, waits, alreadySignaled, conditionSatisfied, timeouts, waitFailed, unknown, exceptions,
      totalNanos, maxNanos, unexpectedArguments;

   void fence(long fence) { fences++; if (fence == 0L) failedFences++; }

   void waitResult(long nanos, int result, boolean returned, int flags, long timeout) {
      waits++; totalNanos += nanos; maxNanos = Math.max(maxNanos, nanos);
      // Any wait not made with flags 1 and a Long.MAX_VALUE timeout counts as unexpected, and a
      // single one makes verify fail.
      if (flags != 1 || timeout != Long.MAX_VALUE) unexpectedArguments++;
      if (!returned) { exceptions++; return; }
      switch (result) {
         case ALREADY_SIGNALED -> alreadySignaled++; case TIMEOUT_EXPIRED -> timeouts++;
         case CONDITION_SATISFIED -> conditionSatisfied++; case WAIT_FAILED -> waitFailed++; default -> unknown++;
      }
   }

   void verify(int frames) {
      // Both counts must lie between half the frames (at least 1) and twice the frames plus 16.
      // For 100 frames that range is 50 to 216.
      long minimum = Math.max(1, frames / 2), maximum = frames * 2L + 16L;
      if (frames < 1 || fences < minimum || waits < minimum || fences > maximum || waits > maximum || unexpectedArguments != 0L)
         throw new IllegalStateException("Sodium sync probe not verified: frames=" + frames + " fences=" + fences
            + " waits=" + waits + " unexpectedArguments=" + unexpectedArguments);
   }
}
