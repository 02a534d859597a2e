/*
 * Validates its fields so each kind has one fixed shape, and offers factories for bodies and
 * asteroids.
 */
package com.obrolio.stellarascent.universe;

/** Identifies an impact target: nothing, a body in a system, or an asteroid by seed. */
public record ImpactTarget(int kind, int system, long identity) {
    public static final int NONE = 0, BODY = 1, ASTEROID = 2;
    public static final ImpactTarget UNKNOWN = new ImpactTarget(NONE, -1, 0);
    /**
     * NONE requires system -1 and identity 0. BODY and ASTEROID need a system from 0 to
     * MAX_SYSTEM, and a body identity must lie between 0 and 2047.
     */
    public ImpactTarget {
        if (kind < NONE || kind > ASTEROID || kind == NONE && (system != -1 || identity != 0) ||
                (kind != NONE && (system < 0 || system > UniverseCatalog.MAX_SYSTEM)) ||
                (kind == BODY && (identity < 0 || identity >= 2048)))
            throw new IllegalArgumentException("Impact target");
    }
    public static ImpactTarget body(int system,int body){return new ImpactTarget(BODY,system,body);}
    public static ImpactTarget asteroid(int system,long seed){return new ImpactTarget(ASTEROID,system,seed);}
    public boolean known(){return kind!=NONE;}
}
