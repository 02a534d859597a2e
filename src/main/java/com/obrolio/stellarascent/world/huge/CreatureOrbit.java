/*
 * Closed-form circular orbits: tangent builds a unit axis perpendicular to a centre direction, and
 * sample and direction give a point and its heading on the circle spanned by that pair, at an
 * angle proportional to game time.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Analytic orbit helpers for creatures circling a planet. */
public final class CreatureOrbit {

    private CreatureOrbit() {
    }

    public static final double RADIANS_PER_TICK = 0.0004363323129985824;

    /** A deterministic tangent perpendicular to the center direction. */
    public static Vector3d tangent(Vector3dc center) {
        Vector3d c = new Vector3d(center).normalize();
        // Near the Y axis a cross product with Y would almost vanish, so X is the seed once |c.y|
        // reaches 0.9.
        Vector3d seed = Math.abs(c.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
        return c.cross(seed).normalize();
    }

    public static Vector3d sample(Vector3dc center, Vector3dc tangent, double radius, double gameTime) {
        double angle = gameTime * RADIANS_PER_TICK;
        return new Vector3d(center).mul(Math.cos(angle) * radius)
                .fma(Math.sin(angle) * radius, tangent);
    }

    public static Vector3d direction(Vector3dc center, Vector3dc tangent, double gameTime) {
        double angle = gameTime * RADIANS_PER_TICK;
        // This is the derivative of sample's angle terms, normalized; at gameTime 0 it equals
        // tangent while sample gives center times radius.
        return new Vector3d(center).mul(-Math.sin(angle)).fma(Math.cos(angle), tangent).normalize();
    }

    public static double ringRadius(double planetRadius, double creatureLength) {
        return planetRadius * Math.sqrt(3.0) + creatureLength * 2.8;
    }

    public static double roll(double gameTime) {
        return gameTime * 2.0 * Math.PI / 21600.0;
    }
}
