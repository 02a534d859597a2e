/*
 * Finds the earliest contact among bodies and debris during one step, using positions before and
 * after it. Indices below bodies are bodies and the rest are debris. A body that has a rotation is
 * tested as a cube against debris; every other pair is tested as spheres. Small sets are checked
 * pair by pair; larger ones go through OrbitalSpatialTree, with cube radii widened to cover the
 * corners.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.world.huge.HugeEntryGeometry;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** First-contact search among bodies and spawned debris over one step. */
final class DebrisContacts {
    record Hit(int a, int b, double time, long tested) {}

    static Hit first(OrbitalGravity.State[] before, OrbitalGravity.State[] current,
                     double[] radii, int bodies, double[] bornTimes,
                     double now) {
        return first(before, current, radii, bodies, bornTimes, now, null, null);
    }

    static Hit first(OrbitalGravity.State[] before, OrbitalGravity.State[] current,
                     double[] radii, int bodies, double[] bornTimes,
                     double now, Quaterniond[] beforeRotations,
                     Quaterniond[] currentRotations) {
        // Single-element arrays hold the best pair, time and test count because the lambda can
        // only capture effectively final locals. Time starts at 2.0 and the pair at −1, and a step
        // with no hit returns those values.
        int[] pair = {-1, -1};
        double[] time = {2.0};
        long[] tested = {0};
        OrbitalSpatialTree.Pair contact = (a, b) -> {
            boolean bornA = a >= bodies;
            boolean bornB = b >= bodies;
            // Debris born together ignores its own siblings for the first three seconds.
            if (bornA && bornB && now - bornTimes[a - bodies] < 3.0
                    && Math.abs(bornTimes[a - bodies] - bornTimes[b - bodies])
                    < 1.0e-9) {
                return;
            }
            tested[0]++;
            double t;
            if (a < bodies && b >= bodies && currentRotations != null && currentRotations[a] != null) {
                t = cubeContact(before[a], current[a], radii[a], before[b], current[b],
                        radii[b], beforeRotations[a], currentRotations[a]);
            } else {
                t = CollisionPhysics.contact(
                        before[a], current[a], radii[a], before[b], current[b], radii[b]);
            }
            // Equal times keep the lowest (a, b), so the result does not depend on the order in
            // which pairs are visited.
            if (t >= 0.0 && (t < time[0]
                    || t == time[0] && (a < pair[0] || a == pair[0] && b < pair[1]))) {
                time[0] = t;
                pair[0] = a;
                pair[1] = b;
            }
        };
        if (current.length <= 128) {
            // Few states: test every pair of massive states directly.
            for (int a = 0; a < current.length; a++) {
                // Massless states are skipped. Because a < b, a body index always comes first in a
                // mixed pair.
                if (current[a].mass() <= 0.0) continue;
                for (int b = a + 1; b < current.length; b++) {
                    if (current[b].mass() <= 0.0) continue;
                    contact.accept(a, b);
                }
            }
            return new Hit(pair[0], pair[1], time[0], tested[0]);
        }
        // Rotating cubes are bounded by the sphere through their corners.
        double[] candidateRadii = radii.clone();
        if (currentRotations != null) {
            for (int i = 0; i < bodies; i++) {
                if (currentRotations[i] != null) {
                    // A cube with half extent h reaches √3·h at its corners.
                    candidateRadii[i] *= Math.sqrt(3.0);
                }
            }
        }
        new OrbitalSpatialTree(current, before, candidateRadii).pairs(contact);
        return new Hit(pair[0], pair[1], time[0], tested[0]);
    }

    static double cubeContact(
            OrbitalGravity.State oldBody, OrbitalGravity.State newBody, double half,
            OrbitalGravity.State oldDebris, OrbitalGravity.State newDebris, double debrisRadius,
            Quaterniond oldRotation, Quaterniond newRotation) {
        // The rotations are copied before conjugating, since JOML's conjugate changes the
        // quaternion itself. The debris offsets at each end of the step are taken into the cube's
        // local frame at that moment.
        Vector3d oldRelative = new Quaterniond(oldRotation).conjugate().transform(new Vector3d(
                oldDebris.x() - oldBody.x(), oldDebris.y() - oldBody.y(),
                oldDebris.z() - oldBody.z()));
        Vector3d newRelative = new Quaterniond(newRotation).conjugate().transform(new Vector3d(
                newDebris.x() - newBody.x(), newDebris.y() - newBody.y(),
                newDebris.z() - newBody.z()));
        return HugeEntryGeometry.firstCubeEntry(oldRelative, newRelative, half + debrisRadius);
    }
}
