/*
 * Stateless geometry helpers for beam rendering: shrinking an offset to a drawable length, an
 * end-on test against an axis, a bisection for where a visibility predicate flips, and a
 * segment-versus-centered-cube test.
 */
package com.obrolio.stellarascent.client;

import java.util.function.DoublePredicate;

import net.minecraft.world.phys.Vec3;

final class BeamVisibility {
    private BeamVisibility() {
    }

    static Vec3 project(Vec3 relative, double verticalScale, double farPlane) {
        Vec3 direction = unit(relative);
        // Example: length 1000 at scale 0.001 gives 1.0, which a farPlane of 0.5 caps to 0.5; a
        // zero offset stays zero because unit returns ZERO.
        double vertical = Math.max(0.06, relative.length() * verticalScale);
        return direction.scale(Math.min(farPlane, vertical));
    }

    static boolean endOn(Vec3 relative, Vec3 axis, double separation) {
        // With a unit axis this compares the sine of the angle between them to separation; a zero
        // offset is never end-on.
        return relative.lengthSqr() > 0.0 && relative.cross(axis).lengthSqr() < relative.lengthSqr() * separation * separation;
    }

    static Vec3 unit(Vec3 vector) {
        double length = vector.lengthSqr();
        return length > 0.0 ? vector.scale(1.0 / Math.sqrt(length)) : Vec3.ZERO;
    }

    static double boundary(double visible, double hidden, boolean visibleAtVisible, DoublePredicate visibility) {
        // Forty halvings narrow the bracket about 2^40-fold; the end returned is the one where the
        // predicate tested true, provided the starting ends straddle the flip.
        for (int i = 0; i < 40; i++) {
            double candidate = visible + (hidden - visible) * 0.5;
            if (visibility.test(candidate) == visibleAtVisible) {
                visible = candidate;
            } else {
                hidden = candidate;
            }
        }
        return visibleAtVisible ? visible : hidden;
    }

    static boolean intersects(Vec3 relative, Vec3 far, double radius) {
        double entry = 0.0;
        double exit = 0.9999999;
        // Slab test of relative + t·far for t in [0, 0.9999999] against the cube of half-width
        // radius around the origin; a parallel axis only needs its fixed coordinate inside the
        // slab.
        for (int axis = 0; axis < 3; axis++) {
            double origin = axis == 0 ? relative.x : axis == 1 ? relative.y : relative.z;
            double delta = axis == 0 ? far.x : axis == 1 ? far.y : far.z;
            if (Math.abs(delta) < 1.0e-30) {
                if (Math.abs(origin) > radius) {
                    return false;
                }
                continue;
            }
            double first = (-radius - origin) / delta;
            double second = (radius - origin) / delta;
            entry = Math.max(entry, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            if (exit < entry) {
                return false;
            }
        }
        return exit > 0.0 && exit >= entry;
    }
}
