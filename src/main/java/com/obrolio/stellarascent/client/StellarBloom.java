package com.obrolio.stellarascent.client;

/**
 * Star corona settings.
 */
public final class StellarBloom {
    /** Corona size relative to the star disc. */
    public static final double CORONA_SCALE = 2.15;
    /** Corona opacity. */
    public static final int CORONA_ALPHA = 96;

    /**
     * Holds constants only and is never instantiated.
     */
    private StellarBloom() {}
}
