/*
 * Collects velocity and spin deltas until either one is large enough to show in the current
 * values. Resolution is eight ULPs of the current magnitude, floored at 1e-8 (1e-8/radius for
 * spin), so at speed 1000 the floor wins. Callers read copies through linear and angular, then
 * clear.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Accumulates small velocity and spin changes until they exceed the resolution of the current values. */
public final class PlanetImpulseBudget {
    private final Vector3d linear = new Vector3d();
    private final Vector3d angular = new Vector3d();

    public void add(Vector3dc dv, Vector3dc dw) { linear.add(dv); angular.add(dw); }

    public boolean ready(Vector3dc velocity, Vector3dc spin, double radius) {
        double speedResolution = Math.max(1.0e-8, Math.ulp(velocity.length()) * 8.0);
        double spinResolution = Math.max(1.0e-8 / radius, Math.ulp(spin.length()) * 8.0);
        return linear.lengthSquared() >= speedResolution * speedResolution
                || angular.lengthSquared() >= spinResolution * spinResolution;
    }

    public Vector3d linear() { return new Vector3d(linear); }
    public Vector3d angular() { return new Vector3d(angular); }
    public void clear() { linear.zero(); angular.zero(); }
}
