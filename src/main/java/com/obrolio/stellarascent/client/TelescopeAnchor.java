package com.obrolio.stellarascent.client;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Point on a rotating cube's surface, kept in the cube's local frame. */
final class TelescopeAnchor {
    private Vector3d local;

    void clear() { local = null; }
    boolean attached() { return local != null; }
    Vector3d local() { return local == null ? null : new Vector3d(local); }

    /**
     * The anchor is left unattached when the view axis is within one pixel of the centre, or when
     * the cube's apparent radius ratio is under two pixels. In those cases the centre itself is
     * aimed at.
     */
    void acquire(Vector3dc centre, Quaterniondc rotation, double radius, Vector3dc forward, double pixel) {
        clear();
        if (TelescopeFrame.angle(centre, forward) <= pixel || radius / centre.length() < pixel * 2) return;
        local = hit(centre, rotation, radius, forward);
    }

    /** First intersection of the view ray with the cube after removing the cube's rotation. */
    static Vector3d hit(Vector3dc centre, Quaterniondc rotation, double radius, Vector3dc forward) {
        Quaterniond inverse = new Quaterniond(rotation).conjugate();
        // The eye sits at minus the centre, in the cube's unrotated frame, so the cube becomes an
        // axis-aligned box of half-size radius at the origin.
        Vector3d eye = inverse.transform(new Vector3d(centre).negate());
        Vector3d ray = inverse.transform(new Vector3d(forward).normalize());
        double near = 0, far = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            double origin = eye.get(i), direction = ray.get(i);
            // A ray parallel to a slab misses unless the eye already lies between that slab's
            // planes.
            if (Math.abs(direction) < 1.0e-30) { if (Math.abs(origin) > radius) return null; continue; }
            double a = (-radius - origin) / direction, b = (radius - origin) / direction;
            near = Math.max(near, Math.min(a, b)); far = Math.min(far, Math.max(a, b));
        }
        // near must be greater than 0, so a viewer inside the cube gets no hit, and neither does a
        // hit behind the eye.
        return near > 0 && near <= far ? eye.fma(near, ray) : null;
    }

    /** Direction from the viewer to this local anchor, or to the centre when unattached. */
    Vector3d direction(Vector3dc centre, Quaterniondc rotation) {
        return local == null ? new Vector3d(centre) : rotation.transform(new Vector3d(local)).add(centre);
    }

    static TelescopeAnchor create() { return new TelescopeAnchor(); }
    private TelescopeAnchor() {}
}
