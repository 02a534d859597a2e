/*
 * Expresses the view's forward direction in the body frame, reads yaw and pitch from it, adds the
 * deltas and clamps them. It then rebuilds the view on the body orientation; the four-argument
 * overload limits yaw to ±75°.
 */
package com.obrolio.stellarascent.universe;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Turns the view relative to the body, clamping pitch and optionally yaw. */
public final class HeadLook {
    public static Quaterniond turn(Quaterniond body, Quaterniond view, double dy, double dp) {
        return turn(body, view, dy, dp, false);
    }

    public static Quaterniond turn(
            Quaterniond body,
            Quaterniond view,
            double dy,
            double dp,
            boolean unrestrictedYaw
    ) {
        Vector3d f = new Quaterniond(body).conjugate().mul(view)
                .transform(new Vector3d(0, 0, -1));
        double yaw = Math.atan2(f.x, -f.z) + dy;
        if (!unrestrictedYaw) yaw = Math.clamp(yaw, Math.toRadians(-75), Math.toRadians(75));
        // f.y is clamped so asin never gets NaN from rounding, and ±89.9° keeps pitch off the
        // poles.
        double pitch = Math.clamp(-Math.asin(Math.clamp(f.y, -1, 1)) + dp,
                Math.toRadians(-89.9), Math.toRadians(89.9));
        return new Quaterniond(body).rotateY(-yaw).rotateX(-pitch).normalize();
    }
    private HeadLook() {}
}
