/*
 * Exposes a running count of light runs as a long.
 */
package com.obrolio.stellarascent.client;

public interface NativePacketLightEngineState {
    long stellarAscent$lightRuns();
}
