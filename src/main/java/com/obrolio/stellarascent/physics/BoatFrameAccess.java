/*
 * Declares one operation that resets the implementer's frame.
 */
package com.obrolio.stellarascent.physics;

public interface BoatFrameAccess {
    void stellarAscent$resetFrame();
}
