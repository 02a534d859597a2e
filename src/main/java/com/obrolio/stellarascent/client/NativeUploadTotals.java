/*
 * Plain counters and nanosecond totals and maxima for upload drains, polls and jobs, updated
 * through NativeUploadProbe without synchronization.
 */
package com.obrolio.stellarascent.client;

final class NativeUploadTotals {
	long drains;
	long polls;
	long gated;
	long deferred;
	long jobs;
	long jobHooks;
	long closedBypass;
	long totalDrainNanos;
	long maxDrainNanos;
	long totalJobNanos;
	long maxJobNanos;

	void drain() {
		drains++;
	}

	void poll(boolean budgeted, boolean blockedByBudget, boolean jobAvailable, boolean closingBypass) {
		polls++;
		if (budgeted) gated++;
		if (blockedByBudget) deferred++;
		if (jobAvailable) jobs++;
		if (closingBypass) closedBypass++;
	}

	void drainTime(long nanos) {
		totalDrainNanos += nanos;
		maxDrainNanos = Math.max(maxDrainNanos, nanos);
	}

	void jobTime(long nanos) {
		totalJobNanos += nanos;
		maxJobNanos = Math.max(maxJobNanos, nanos);
	}

	void assertLive() {
		if (drains < 1 || polls < 1 || gated < 1 || jobs < 1 || jobHooks < 1)
			throw new IllegalStateException(
					"Native upload budget/timing hook is inactive: drains=" + drains
							+ " polls=" + polls + " gated=" + gated + " jobs=" + jobs
							+ " jobHooks=" + jobHooks);
		// Deferred polls must be a subset of gated ones, and jobs cannot exceed polls that were
		// not deferred, e.g. 10 polls with 3 deferred allow at most 7 jobs.
		if (deferred > gated || jobs > polls - deferred)
			throw new IllegalStateException("Native upload budget counters are inconsistent");
	}
}
