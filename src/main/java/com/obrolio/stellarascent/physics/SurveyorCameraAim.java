package com.obrolio.stellarascent.physics;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Pointing and magnification for aiming a surveyor camera at a spherical target such as an asteroid. */
public final class SurveyorCameraAim {
    public record Aim(float yaw, float pitch, double zoom, boolean reachable) {}

    /**
     * Yaw and pitch are in degrees; the zoom aims for a target disc whose angular radius is 0.35
     * of the camera's half field of view.
     */
    public static Aim aim(Vector3dc delta, double radius, float fov, float aspect) {
        double distance = delta.length();
        // Returns an unreachable neutral aim for a non-finite offset, a non-positive radius, or a
        // camera at or inside the sphere.
        if (!delta.isFinite() || distance <= Math.max(0.0, radius) || radius <= 0.0)
            return new Aim(0f, 0f, 1.0, false);
        // Yaw is zero looking along +z and grows toward -x.
        float yaw = (float)Math.toDegrees(Math.atan2(-delta.x(), delta.z()));
        // Pitch is negative when the target is above the horizontal plane.
        float pitch = (float)-Math.toDegrees(Math.atan2(delta.y(),
            Math.hypot(delta.x(), delta.z())));
        // Angular radius of the sphere; for example, radius 10 at distance 20 gives asin(0.5),
        // which is 30 degrees.
        double angular = Math.asin(Math.clamp(radius / distance, 0.0, 1.0));
        double fill = CameraMagnification.clamp(Math.tan(Math.toRadians(CameraMagnification.baseFov(fov)) * 0.5)
            * Math.min(1.0, CameraMagnification.aspect(aspect)) * 0.35 / Math.tan(angular));
        // Pitch is clamped to the range -90 to 75, and the aim is reachable only when that clamp
        // leaves it unchanged.
        return new Aim(yaw, Math.clamp(pitch, -90.0f, 75.0f), fill, pitch <= 75.0f);
    }

    /** Quaternion for a requested pointing direction, without roll. */
    public static Quaterniond rotation(Vector3dc direction) {
        Vector3d f = new Vector3d(direction).normalize();
        // Near-vertical directions switch the up vector to +z, because an up vector parallel to
        // the view would make lookAlong degenerate.
        Vector3d up = Math.abs(f.y) > 0.999999 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0);
        return new Quaterniond().lookAlong(f, up).conjugate().normalize();
    }

    /** Magnification that keeps a target of the given radius in view for an existing pointing,
     * without recomputing yaw and pitch. */
    public static double visibleZoom(Vector3dc target, double radius, Quaterniondc pointing,
                                     float fov, float aspect) {
        double distance = target.length();
        // Returns neutral zoom when the camera is inside the sphere or at its centre.
        if (distance <= radius || distance <= 0.0) return 1.0;
        Vector3d forward = pointing.transform(new Vector3d(0, 0, -1));
        // Angle between the camera's forward axis and the target centre; using atan2 keeps it
        // accurate at small and large angles.
        double off = Math.atan2(new Vector3d(forward).cross(target).length(), forward.dot(target));
        double angular = off + Math.asin(Math.clamp(radius / distance, 0.0, 1.0));
        // A target edge at or beyond 90 degrees off axis cannot be framed, so zoom stays at 1.
        if (angular >= Math.PI * 0.5) return 1.0;
        double fill = Math.tan(Math.toRadians(CameraMagnification.baseFov(fov)) * 0.5) * Math.min(1.0,
            CameraMagnification.aspect(aspect)) * 0.85;
        // The 1e-30 floor avoids division by zero when the target is tiny and centred.
        return CameraMagnification.clamp(fill / Math.max(1e-30, Math.tan(angular)));
    }

    /** Rotates an orientation onto the nearest direction with a reachable pitch; reachable ones are kept. */
    public static Quaterniond limit(Quaterniondc rotation) {
        Quaterniond out = new Quaterniond(rotation);
        Vector3d view = out.transform(new Vector3d(0, 0, -1));
        // A tiny radius makes aim act as a pure pitch check; the field of view and aspect values
        // do not affect reachability.
        Aim aim = aim(view, 1e-12, 70.0f, 1f);
        if (aim.reachable()) return out;
        Vector3d reachable = new Quaterniond(CameraOptics.rotation(aim.yaw(), aim.pitch()))
            .transform(new Vector3d(0, 0, -1));
        // Premultiplying by the shortest-arc rotation moves the view onto the clamped pitch and
        // keeps the rest of the orientation.
        return out.premul(new Quaterniond().rotationTo(view, reachable)).normalize();
    }

    /** Extrapolates the relative position linearly by the sample age, capped at 0.15 seconds. */
    public static Vector3d predict(Vector3dc targetRelativePosition, Vector3dc targetRelativeVelocity,
                                   double sampleAgeSeconds) {
        // The age is clamped to 0 to 0.15 seconds, so stale or negative ages cannot extrapolate
        // far or backwards.
        return new Vector3d(targetRelativePosition).fma(Math.clamp(sampleAgeSeconds, 0.0, 0.15),
            targetRelativeVelocity);
    }

    private SurveyorCameraAim() {}
}
