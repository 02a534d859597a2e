/*
 * Changes the process and render-thread CPU sets for a plan, then puts back the baseline captured
 * at construction when closed. An instance is single use: construct it through prepare() or
 * production(), call apply() once, then close(). The guarded production form restores each part
 * only if it still holds what was applied, and records outside changes instead of overwriting
 * them. Failures during cleanup are gathered into one exception, and closeThread() runs on every
 * close path.
 */
package com.obrolio.stellarascent.client;

/** Applies a CPU-set plan and restores the previous selection on close. */
final class CpuSetTransaction implements AutoCloseable {
    interface Access {
        int[] process(); int[] thread(); void process(int[] ids); void thread(int[] ids); void closeThread();
        default boolean threadAlive() { return true; }
    }
    private final Access access; private final int[] process, thread; private final boolean guarded;
    private int[] appliedProcess, appliedThread; private boolean attempted, closed, cleanupFailed;
    private boolean processAttempted, threadAttempted, foreignMutation, threadExited;
    /**
     * Snapshots the baseline before anything is changed; both restore paths compare against these
     * copies.
     */
    private CpuSetTransaction(Access access, boolean guarded) { this.access = access; this.guarded = guarded; process = access.process().clone(); thread = access.thread().clone(); }
    static CpuSetTransaction prepare(Access access) {
        // If the baseline cannot be read, the thread handle is still released before the failure
        // propagates.
        try { return new CpuSetTransaction(access, false); }
        catch (RuntimeException | Error failure) {
            try { access.closeThread(); }
            catch (RuntimeException | Error cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }
    static CpuSetTransaction production(Access access) {
        try {
            var result = new CpuSetTransaction(access, true);
            // Production only proceeds when neither the process nor the thread has a CPU set yet.
            if (result.process.length != 0 || result.thread.length != 0)
                throw new IllegalStateException("Existing CPU-set selection; production option skipped");
            return result;
        } catch (RuntimeException | Error failure) {
            try { access.closeThread(); }
            catch (RuntimeException | Error cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }
    void apply(CpuSetPlan plan) {
        if (closed || attempted) throw new IllegalStateException("CPU-set transaction already used");
        try {
            // A guarded transaction re-reads the baseline so it does not overwrite a selection
            // changed since construction.
            if (guarded && (!same(process, access.process()) || !same(thread, access.thread()))) {
                foreignMutation = true;
                throw new IllegalStateException("CPU-set baseline changed before apply");
            }
            // Set only after the baseline check, so a rejected apply closes without restoring
            // anything.
            attempted = true;
            appliedThread = plan.render();
            appliedProcess = plan.background();
            // Each flag is set before its call, so a call that fails partway still gets that part
            // restored.
            threadAttempted = true;
            access.thread(appliedThread);
            processAttempted = true;
            access.process(appliedProcess);
            // Readback is compared ignoring order.
            verify("applied process", plan.background(), access.process());
            verify("applied render thread", plan.render(), access.thread());
        } catch (RuntimeException | Error failure) {
            // Any failure rolls back through close(), and cleanup errors are attached as
            // suppressed exceptions.
            try { close(); } catch (RuntimeException | Error cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }
    boolean cleanupFailed() { return cleanupFailed; }
    boolean foreignMutation() { return foreignMutation; }
    boolean threadExited() { return threadExited; }
    private static boolean same(int[] left, int[] right) {
        left = left.clone(); right = right.clone(); java.util.Arrays.sort(left); java.util.Arrays.sort(right); return java.util.Arrays.equals(left, right);
    }
    private static void verify(String subject, int[] expected, int[] observed) {
        expected = expected.clone(); observed = observed.clone();
        java.util.Arrays.sort(expected); java.util.Arrays.sort(observed);
        if (!java.util.Arrays.equals(expected, observed)) throw new IllegalStateException("CPU-set " + subject + " readback differs");
    }
    @Override public void close() {
        // A second close() does nothing.
        if (closed) return; closed = true; RuntimeException failure = null;
        // Guarded mode restores the process first, then the thread, and only the parts apply()
        // actually touched.
        if (attempted && guarded) {
            if (processAttempted) try { restoreSelection(false); } catch (RuntimeException | Error exception) { failure = collect(failure, exception); }
            if (threadAttempted) try {
                // A thread that has exited is only recorded, not restored.
                if (access.threadAlive()) restoreSelection(true); else threadExited = true;
            } catch (RuntimeException | Error exception) { failure = collect(failure, exception); }
        } else if (attempted) {
            try { access.process(process.clone()); } catch (RuntimeException | Error exception) { failure = collect(failure, exception); }
            try { access.thread(thread.clone()); } catch (RuntimeException | Error exception) { failure = collect(failure, exception); }
            try { verify("restored process", process, access.process()); } catch (RuntimeException | Error exception) { failure = collect(failure, exception); }
            try { verify("restored render thread", thread, access.thread()); } catch (RuntimeException | Error exception) { failure = collect(failure, exception); }
        }
        // Releases the thread handle on every path.
        try { access.closeThread(); } catch (RuntimeException | Error exception) { failure = collect(failure, exception); }
        cleanupFailed = failure != null;
        if (failure != null) throw failure;
    }
    private void restoreSelection(boolean thread) {
        int[] baseline = thread ? this.thread : process;
        int[] ours = thread ? appliedThread : appliedProcess;
        int[] current = thread ? access.thread() : access.process();
        // Already back at the baseline, so nothing needs to be written.
        if (same(baseline, current)) return;
        // A value that is neither the baseline nor the applied set was changed by someone else, so
        // it is flagged and left untouched.
        if (!same(ours, current)) { foreignMutation = true; return; }
        if (thread) access.thread(baseline.clone()); else access.process(baseline.clone());
        verify(thread ? "restored render thread" : "restored process", baseline,
            thread ? access.thread() : access.process());
    }
    private static RuntimeException collect(RuntimeException previous, Throwable failure) {
        // The first failure becomes the wrapper, and later ones are attached to it as suppressed
        // exceptions.
        if (previous == null) return new IllegalStateException("CPU-set cleanup failed", failure);
        previous.addSuppressed(failure); return previous;
    }
}
