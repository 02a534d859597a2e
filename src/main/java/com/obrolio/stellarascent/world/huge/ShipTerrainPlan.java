package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;

/**
 * Picks the terrain points a moving ship needs: preview ends, predicted
 * touchdown sites and the focus point that decides when its window moves.
 */
public final class ShipTerrainPlan {

    /**
     * Returns logicalEnd unchanged when the nose is more than 32 below the surface or the end
     * stays at least 32 below it; otherwise returns the point where the path first drops to 32
     * below.
     */
    public static Vector3d previewEnd(CubeSurface surface, Vector3d logicalNose, Vector3d logicalEnd) {
        CubeSurface.Point nose = surface.fromBody(logicalNose);
        Vector3d end = nose.face().fromBody(logicalEnd);
        if (nose.height() < -32.0 || end.y >= surface.halfExtent() - 32L)
            return logicalEnd;
        // Cut the path where its face-local height crosses 32 below the surface.
        double boundary = surface.halfExtent() - 32L;
        double start = nose.face().fromBody(logicalNose).y;
        // Linear fraction along the path: start 100, end 40, boundary 64 gives (100-64)/(100-40) =
        // 0.6.
        double fraction = (start - boundary) / (start - end.y);
        return fraction >= 0.0 && fraction < 1.0
                ? new Vector3d(logicalNose).lerp(logicalEnd, fraction)
                : logicalEnd;
    }

    /// Predicts where the path under constant acceleration first reaches the
    /// surface, or null if it does not within 400 steps.
    public static Vector3d touchdown(CubeSurface surface, Vector3d origin, Vector3d velocity, Vector3d gravity) {
        // Only ships between the surface and 8192 above it get a prediction.
        CubeSurface.Point ship = surface.fromBody(origin);
        if (ship.height() < 0.0 || ship.height() > 8192.0)
            return null;
        Vector3d v = ship.face().fromBody(new Vector3d(velocity));
        Vector3d a = ship.face().fromBody(new Vector3d(gravity));
        // Neither moving down nor pulled down, so the height can never fall to zero.
        if (v.y >= 0.0 && a.y >= 0.0)
            return null;
        double time;
        // Earliest positive time at which the height reaches zero.
        if (Math.abs(a.y) < 1e-10) {
            // With no vertical acceleration the height only falls if the vertical speed is clearly
            // negative.
            if (v.y >= -1e-8)
                return null;
            time = -ship.height() / v.y;
        } else {
            // Solves height + v.y*t + a.y*t²/2 = 0; a negative discriminant means the path never
            // reaches the surface.
            double discriminant = v.y * v.y - 2.0 * a.y * ship.height();
            if (discriminant < 0.0)
                return null;
            double root = Math.sqrt(discriminant);
            double first = (-v.y - root) / a.y;
            double second = (-v.y + root) / a.y;
            // Takes the smaller positive root; a negative result from both roots is rejected
            // below.
            time = first > 0.0 ? first : second;
            if (second > 0.0)
                time = Math.min(time, second);
        }
        if (!Double.isFinite(time) || time < 0.0 || time > 400.0)
            return null;
        // Position at the touchdown time is origin + v*t + g*t²/2, then snapped onto the surface
        // at the same face coordinates.
        Vector3d touch = new Vector3d(origin).fma(time, velocity).fma(0.5 * time * time, gravity);
        CubeSurface.Point site = surface.fromBody(touch);
        return site.face().toBody(site.u(), surface.halfExtent(), site.v());
    }

    /**
     * Returns the nose itself when far above without a strike ahead or deep below the surface;
     * otherwise a surface point under the nose, led by its motion only when a strike is predicted.
     */
    public static Vector3d focus(CubeSurface surface, Vector3d logicalNose, Vector3d activeVelocity) {
        CubeSurface.Point nose = surface.fromBody(logicalNose);
        // Far above the surface, only look ahead if the next 40 steps come
        // within 1536 of it.
        boolean willStrike = nose.height() > 1536.0
                && SweptBodyContact.cast(logicalNose, new Vector3d(logicalNose).fma(
                        40.0, activeVelocity),
                        surface.halfExtent() + 1536L) != null;
        if (nose.height() > 1536.0 && !willStrike || nose.height() < -64.0)
            return new Vector3d(logicalNose);
        Vector3d ahead = new Vector3d();
        if (willStrike) {
            // Lead the focus by eight steps of motion, at most 256 blocks.
            ahead.set(activeVelocity).mul(8.0);
            // 65536 is 256 squared, so the lead is capped at length 256.
            if (ahead.lengthSquared() > 65536.0)
                ahead.normalize(256.0);
        }
        CubeSurface.Point focus = surface.fromBody(new Vector3d(logicalNose).add(ahead));
        return focus.face().toBody(focus.u(), surface.halfExtent(), focus.v());
    }

    /// True when the ship's focus has left the frame's face, its layer must
    /// switch, or the focus lies outside the window's reach.
    public static boolean needsWindow(HugeSurfaceFrame frame,
                                      Vector3d logicalNose,
                                      Vector3d activeVelocity) {
        Vector3d focus = focus(frame.patch().surface(), logicalNose, activeVelocity);
        // A focus on another face needs a new window.
        if (CubeSurface.Face.dominant(focus) != frame.patch().face()) return true;

        Vector3d limit = frame.patch().fromBody(focus);
        double altitude = frame.patch().surface().fromBody(logicalNose).height();
        if (InteriorLayers.shouldSwitchLayer(altitude, frame.patch().inverted(), frame.patch().end()))
            return true;
        // High up and not focused on the surface, the reach grows with speed.
        boolean surfaceFocus = frame.patch().surface().fromBody(focus).height() == 0.0;
        double reach = altitude > 1536.0 && !surfaceFocus
                ? Math.clamp(activeVelocity.length() * 8.0, 8192.0, 65536.0) : 128.0;
        // End patches allow a larger vertical span than other patches.
        double vertical = frame.patch().end() ? 384.0 : 128.0;
        return Math.abs(limit.x) > reach || Math.abs(limit.z) > reach
                || Math.abs(limit.y) > (altitude > 1536.0 && !surfaceFocus ? reach : vertical);
    }

    private ShipTerrainPlan() {}
}
