package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

public final class CompassBearing {
    /** Angle between the local horizontal forward and the projected target direction, in [0,1) turns. */
    public static float angle(Vec3 target, Vec3 forward, Vec3 up) {
        // If forward is parallel to up, normalize yields a zero or NaN vector; the length check
        // below only catches the zero case.
        Vec3 north = forward.subtract(up.scale(forward.dot(up))).normalize();
        if (north.lengthSqr() < 1.0e-8) {
            return 0.0F;
        }
        Vec3 east = north.cross(up).normalize();
        double turns = Math.atan2(target.dot(east), target.dot(north)) / (Math.PI * 2.0);
        // Wraps atan2's (−0.5, 0.5] turns into [0, 1); for example −0.25 becomes 0.75.
        return (float) (turns - Math.floor(turns));
    }

    private CompassBearing() {}
}
