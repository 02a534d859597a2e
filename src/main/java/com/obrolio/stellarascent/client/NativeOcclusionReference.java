package com.obrolio.stellarascent.client;

/** Switches native visibility to the reference path for validation. */
public interface NativeOcclusionReference {
    /**
     * True switches to the reference path; false restores native visibility.
     */
    void stellarAscent$referenceVisibility(boolean reference);
    int stellarAscent$candidateCount();
}
