package com.obrolio.stellarascent.client;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/** Ballistic body-relative view seeded from terrain whenever no planet is locked on. */
final class TelescopeReference {
  private Quaterniond previous;
  private int planet = -1;
  private boolean terrain;

  boolean terrain() {
    return terrain;
  }

  /** Drops the reference prediction when the observing context changes. */
  void reset() {
    previous = null;
    planet = -1;
    terrain = false;
  }

  /** Sets whether this frame's view origin is the sampled ground. */
  void aim(boolean atGround) {
    terrain = atGround;
  }

  /** Advances the reference with the solved frame and the planet locked-on for the next one. */
  void advance(TelescopeFrame aim, Quaterniondc frame, int body, boolean locked) {
    // Terrain carry-over holds only while the same body stays unlocked with a solved frame; a
    // lock, a missing frame or a body change drops it.
    if (locked || frame == null || planet != body) terrain = false;
    if (terrain && previous != null) aim.carryFrame(previous, frame);
    // The frame is copied so later changes by the caller cannot move the stored prediction.
    previous = frame == null ? null : new Quaterniond(frame);
    planet = body;
  }

  /** Whether a terrain sample ends the clear sky between the eye and the horizon. */
  static boolean ground(double up, double height, double terrainHit) {
    // A positive finite terrain hit counts as ground; without one, a view pointing below
    // horizontal (up under -0.001) at a height under 8192 also counts.
    return Double.isFinite(terrainHit) && terrainHit > 0.0
        || Double.isFinite(up) && Double.isFinite(height) && up < -0.001 && height < 8192.0;
  }
}
