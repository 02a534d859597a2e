/*
 * Keeps the last resolved rock target and a velocity estimated from successive resolutions with
 * the same seed. When a target briefly fails to resolve, it is extrapolated linearly until 2
 * presentation-time units pass, and then the track is dropped.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.world.phys.Vec3;

/** Advances a locked telescope rock between updates. */
final class TelescopeRockTrack {
  private TelescopeRocks.Target last;
  private Vec3 velocity = Vec3.ZERO;
  private double simulation, lastSeen;

  void clear() {
    last = null;
    velocity = Vec3.ZERO;
  }

  /** Returns a fresh target or extrapolates from the last observed velocity. */
  TelescopeRocks.Target update(
      TelescopeRocks.Target resolved, double time, double presentation) {
    if (resolved != null) {
      // Velocity is the displacement over the simulation time since the previous resolve. A
      // different seed restarts it at zero.
      double dt = time - simulation;
      if (last != null && last.seed() == resolved.seed()) {
        if (dt > 1.0e-9) {
          velocity = resolved.position().subtract(last.position()).scale(1.0 / dt);
        }
      } else {
        velocity = Vec3.ZERO;
      }
      last = resolved;
      simulation = time;
      lastSeen = presentation;
      return resolved;
    }
    // Gaps are measured in presentation time, while extrapolation uses simulation time.
    if (last == null || presentation - lastSeen > 2.0) {
      clear();
      return null;
    }
    return new TelescopeRocks.Target(
        last.id(),
        last.seed(),
        last.radius(),
        last.position().add(velocity.scale(Math.max(0.0, time - simulation))),
        last.color());
  }
}
