package com.obrolio.stellarascent.physics;

public final class RopeMassPolicy {
    /**
     * Whether a rope endpoint of mass {@code own} responds to the other endpoint. It never responds when its
     * own mass is not finite and positive; otherwise it responds when the other mass is not finite and positive,
     * or when it is no heavier than the other within a small tolerance.
     */
    public static boolean responds(double own, double other) {
        if (!Double.isFinite(own) || own <= 0.0) return false;
        if (!Double.isFinite(other) || other <= 0.0) return true;
        // The small relative tolerance lets equal masses both respond despite rounding.
        return own <= other * 1.000000001;
    }

    private RopeMassPolicy() {}
}
