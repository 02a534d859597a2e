/*
 * Maps points and directions across a rectangular portal in one coordinate space to another.
 * origin, right, up, width and height fix the frame on the source side; destination and rotation
 * place it on the far side. The constructor demands a finite orthonormal frame and unit quaternion
 * and copies the mutable quaternion in and out. crossing detects a front-to-back pass inside the
 * frame, and point then carries positions across.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Exact linear boundary surface between two celestial coordinate spaces. */
public record CelestialPortalGeometry(
        Vec3 origin, Vec3 destination, Vec3 right, Vec3 up, double width, double height,
        Quaterniond rotation) {

    public CelestialPortalGeometry {
        // Frame vectors must be unit and perpendicular within 1e-6, which also makes normal() a
        // unit vector.
        if (!finite(origin) || !finite(destination) || !finite(right) || !finite(up)
                || !Double.isFinite(width + height) || width <= 0 || height <= 0
                || Math.abs(right.lengthSqr() - 1) > 0.000001
                || Math.abs(up.lengthSqr() - 1) > 0.000001
                || Math.abs(right.dot(up)) > 0.000001
                || !Double.isFinite(rotation.lengthSquared())
                || Math.abs(rotation.lengthSquared() - 1) > 0.000001) {
            throw new IllegalArgumentException(
                    "Invalid celestial portal geometry");
        }
        // Copied on entry and in the accessor so callers cannot mutate the record's rotation.
        rotation = new Quaterniond(rotation);
    }

    @Override public Quaterniond rotation() {
        return new Quaterniond(rotation);
    }

    private static boolean finite(Vec3 v) {
        return v != null && Double.isFinite(v.lengthSqr());
    }

    /**
     * The front of the portal is the side this normal points to.
     */
    public Vec3 normal() {
        return right.cross(up);
    }

    /** Rotates a vector from the origin side to the destination side. */
    public Vec3 rotate(Vec3 v) {
        Vector3d out = rotation.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(out.x, out.y, out.z);
    }

    public Vec3 point(Vec3 visible) {
        // Offset from origin is rotated, then re-based at destination.
        return destination.add(rotate(visible.subtract(origin)));
    }

    public Vec3 project(Vec3 visible) {
        return visible.subtract(normal().scale(visible.subtract(origin).dot(normal())));
    }

    /**
     * Extents are the object's half-sizes along right and up; invalid or negative extents never
     * fit.
     */
    public boolean fits(Vec3 projected, double extentRight, double extentUp) {
        if (!finite(projected) || !Double.isFinite(extentRight + extentUp)
                || extentRight < 0 || extentUp < 0) {
            return false;
        }
        Vec3 delta = projected.subtract(origin);
        return Math.abs(delta.dot(right)) + extentRight <= width * 0.5
                && Math.abs(delta.dot(up)) + extentUp <= height * 0.5;
    }

    /**
     * Fraction along previous→current where the path crosses the portal plane
     * from front to back inside the frame, or -1.
     */
    public double crossing(
            Vec3 previous, Vec3 current, double extentRight, double extentUp) {
        double a = previous.subtract(origin).dot(normal());
        double b = current.subtract(origin).dot(normal());
        // previous must be strictly in front and current on or behind the plane.
        if (a <= 0 || b > 0) {
            return -1;
        }
        // Linear interpolation of signed distances; a = 3, b = −1 gives t = 0.75.
        double t = a / (a - b);
        return fits(previous.lerp(current, t), extentRight, extentUp) ? t : -1;
    }

    /** Half-width of a rotated cube projected onto the given axis. */
    public static double cubeExtent(
            Vec3 normal, Quaterniond bodyToWorld, double radius) {
        // The conjugate carries the axis into the body's frame; summing absolute components times
        // radius gives the cube's half-extent, radius for a face axis and radius·√3 for a body
        // diagonal.
        Vector3d local = new Quaterniond(bodyToWorld).conjugate()
                .transform(new Vector3d(normal.x, normal.y, normal.z));
        return radius * (Math.abs(local.x) + Math.abs(local.y)
                + Math.abs(local.z));
    }
}
