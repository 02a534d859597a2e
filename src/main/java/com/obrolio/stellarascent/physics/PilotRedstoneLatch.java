package com.obrolio.stellarascent.physics;

/** Debounces a redstone edge, committing a new level once it has held for two ticks. */
public final class PilotRedstoneLatch {
    private boolean committed;
    private boolean candidate;
    private long since = Long.MIN_VALUE;

    /**
     * Sets both levels at once, so no transition is reported for the restored level.
     */
    public void restore(boolean powered) {
        committed = candidate = powered;
        since = Long.MIN_VALUE;
    }

    /** Returns the level whose transition completed, or null while unstable. */
    public Boolean sample(boolean powered, long now) {
        // Returning to the committed level cancels any pending change.
        if (powered == committed) {
            candidate = powered;
            since = Long.MIN_VALUE;
            return null;
        }
        // A time going backwards restarts the wait instead of using a negative gap.
        if (powered != candidate || since == Long.MIN_VALUE || now < since) {
            candidate = powered;
            since = now;
            return null;
        }
        // A new level must be seen at least 2 ticks after it was first sampled to commit.
        if (now - since < 2) return null;
        committed = powered;
        since = Long.MIN_VALUE;
        return powered;
    }
}
