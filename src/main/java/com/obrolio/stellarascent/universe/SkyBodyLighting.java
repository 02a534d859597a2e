package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Occlusion of light and sight lines between sky bodies; body 0 is the sun. */
public final class SkyBodyLighting {
    private final Vec3[] positions;
    private final double[] radii;

    public SkyBodyLighting(Vec3[] positions, double[] radii) {
        if (positions.length != radii.length) throw new IllegalArgumentException("Body/radius count mismatch");
        // Arrays are cloned so later changes by the caller do not affect occlusion.
        this.positions = positions.clone();
        this.radii = radii.clone();
    }

    public Vec3 position(int body) { return positions[body]; }

    public double radius(int body) { return radii[body]; }

    public boolean alive(int body) { return radii[body] > 0; }

    /** Direct sunlight reaching a body, which does not occlude itself. */
    public double sunlight(int body) {
        return alive(0) ? transmission(positions[body], 0, body) : 0;
    }

    /** Direct sunlight at a point, ignoring the origin body as an occluder. */
    public double sunlight(Vec3 destination, int origin) {
        return alive(0) ? transmission(destination, 0, origin) : 0;
    }

    /** Reflected phase of a body as seen from the observer. */
    public double phase(int body, Vec3 observer) {
        return alive(0)
                ? StellarIllumination.reflectedPhase(StellarIllumination.phaseCosine(positions[body], positions[0], observer))
                : 0;
    }

    /** Unobstructed fraction of a body as seen from the observer. */
    public double sight(int source, Vec3 observer) {
        return transmission(observer, source, source);
    }

    private double transmission(Vec3 point, int source, int origin) {
        Vec3 star = positions[source]; double starRadius = radii[source];
        double toStarX = star.x - point.x, toStarY = star.y - point.y, toStarZ = star.z - point.z;
        double sourceDistSq = toStarX * toStarX + toStarY * toStarY + toStarZ * toStarZ;
        // A point inside the source sees it fully.
        if (sourceDistSq <= starRadius * starRadius) return 1;
        double visible = 1;
        for (int other = 0; other < positions.length; other++) {
            if (other == source || other == origin || !alive(other)) continue;
            Vec3 body = positions[other];
            double toBodyX = body.x - point.x, toBodyY = body.y - point.y, toBodyZ = body.z - point.z;
            double bodyDistSq = toBodyX * toBodyX + toBodyY * toBodyY + toBodyZ * toBodyZ;
            double along = toStarX * toBodyX + toStarY * toBodyY + toStarZ * toBodyZ;
            // Only bodies in front of the point and nearer than the source can block it.
            if (bodyDistSq >= sourceDistSq || along <= 0) continue;
            // Squared distance from the body centre to the line toward the source.
            double perpSq = bodyDistSq - along * along / sourceDistSq;
            double silhouette = starRadius + radii[other];
            // Skips bodies whose disc cannot overlap the source's disc on that line.
            if (perpSq > silhouette * silhouette) continue;
            visible = Math.min(visible, StellarIllumination.transmission(point, star, starRadius, body, radii[other]));
            // Total blockage cannot be undone by other bodies, so the search stops.
            if (visible == 0) return 0;
        }
        return visible;
    }
}
