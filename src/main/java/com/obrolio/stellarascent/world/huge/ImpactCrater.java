package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.CelestialImpacts;

import org.joml.Vector3d;

/**
 * A crater placed on one cube face: centre u/v and radius in blocks on the face, bowl depth in
 * blocks below the surface datum, the universe time it formed (negative when unknown) and its
 * antimatter charge.
 */
public record ImpactCrater(long id, CubeSurface.Face face, double u, double v, double radius, double depth,
                           double born, int antimatter) {
    public ImpactCrater {
        // The negated comparisons also reject NaN, and radius must be above zero. born and
        // antimatter are not checked.
        if (face == null || !Double.isFinite(u) || !Double.isFinite(v) || !(radius > 0) || !Double.isFinite(radius)
                || !(depth >= 0) || !Double.isFinite(depth))
            throw new IllegalArgumentException("Invalid impact crater");
    }

    /**
     * Projects the crater's body direction onto the cube of the given half extent: the largest
     * axis picks the face, and the point where the direction meets that face gives u and v.
     */
    public static ImpactCrater of(CelestialImpacts.Crater crater, double halfExtent) {
        Vector3d direction = new Vector3d(crater.direction().x, crater.direction().y, crater.direction().z);
        double largest = Math.max(Math.abs(direction.x), Math.max(Math.abs(direction.y), Math.abs(direction.z)));
        // A zero or NaN direction has no face to land on and would divide by zero below.
        if (!(largest > 0)) throw new IllegalArgumentException("Crater direction");
        // Scaling by halfExtent / largest puts the point on the cube: direction (0.5, 0.2, -0.1)
        // with half extent 100 gives (100, 40, -20).
        Vector3d point = direction.mul(halfExtent / largest);
        CubeSurface.Face face = CubeSurface.Face.dominant(point);
        // The face-local x becomes u and the local z becomes v.
        Vector3d local = face.fromBody(point);
        return new ImpactCrater(crater.id(), face, local.x, local.z, crater.radius(), crater.depth(),
                crater.born(), crater.antimatter());
    }

    /**
     * Height of the crater floor at a face point, on the surface datum: a parabolic bowl that is
     * depth deep at the centre and meets the datum at the rim. Outside the rim there is no floor,
     * so the result is positive infinity.
     */
    public double floor(double u, double v) {
        // With radius 10 and depth 4, a point 5 blocks from the centre gives squared 0.25 and
        // floor -3. On the rim and beyond it the result is infinity.
        double du = u - this.u, dv = v - this.v, squared = (du * du + dv * dv) / (radius * radius);
        return squared >= 1.0 ? Double.POSITIVE_INFINITY : -depth * (1.0 - squared);
    }
}
