/*
 * Exposes a cabin revision as a long.
 */
package com.obrolio.stellarascent.physics;

public interface CabinChunkRevision {
    long stellarAscent$cabinRevision();
}
