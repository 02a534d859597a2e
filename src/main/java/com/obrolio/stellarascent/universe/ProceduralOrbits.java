/*
 * Rebuilds a system's body list, giving each orbiting body a seeded inclination, ascending node
 * and orbital phase and copying the remaining fields. Bodies are processed in list order. Both the
 * plane-separation check and a moon's parent lookup read the already-rebuilt entries, so each
 * parent must come earlier in the list and its parent index must equal its list position.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.SplittableRandom;

/** Assigns deterministic orbital inclinations, nodes and phases to orbiting bodies. */
final class ProceduralOrbits {
    static UniverseCatalog.SystemSpec generate(long seed, UniverseCatalog.SystemSpec base) {
        ArrayList<UniverseCatalog.BodySpec> bodies = new ArrayList<>(base.bodies().size());
        for (var body : base.bodies()) {
            // Bodies with a negative parent index are kept unchanged.
            if (body.parent() < 0) { bodies.add(body); continue; }
            // Seeded from the system seed, body id and terrain seed, so each body's orbit is
            // reproducible.
            var random = new SplittableRandom(ProceduralUniverse.mix(seed ^ body.id()
                ^ body.terrainSeed() ^ 0x4F524249545335L));
            double i = 0, node = 0;
            // Planets retry until their plane is at least 10 degrees from every earlier planet's.
            for (int attempt = 0; attempt < 128; attempt++) {
                // The arccosine of a uniform value in -1..1 spreads plane normals evenly over the
                // sphere. Inclinations range over 0..π, so retrograde orbits occur.
                i = Math.acos(random.nextDouble(-1, 1));
                node = random.nextDouble(Math.PI * 2);
                // Non-planets accept their first draw. After 128 failed attempts, a planet keeps
                // the last draw.
                if (body.kind() != UniverseCatalog.Kind.PLANET || separatePlane(bodies, i, node)) break;
            }
            // Drawn after the retry loop, so a planet's phase depends on how many attempts it
            // used.
            double phase = random.nextDouble(Math.PI * 2);
            if (body.kind() == UniverseCatalog.Kind.MOON) {
                var parent = bodies.get(body.parent());
                // Moons replace the drawn plane with the parent's, perturbed by up to ±0.06 rad on
                // each angle.
                i = parent.inclination() + random.nextDouble(-.06, .06);
                node = parent.ascendingNode() + random.nextDouble(-.06, .06);
            }
            bodies.add(new UniverseCatalog.BodySpec(body.id(), body.name(), body.kind(), body.parent(),
                body.mass(), body.radiusBlocks(), body.orbitAU(), i, phase, body.terrainSeed(), node));
        }
        return new UniverseCatalog.SystemSpec(base.id(), base.galaxy(), base.name(), base.xLightYears(),
            base.yLightYears(), base.zLightYears(), bodies);
    }

    private static boolean separatePlane(ArrayList<UniverseCatalog.BodySpec> bodies,
                                         double i, double node) {
        for (var body : bodies) {
            if (body.kind() != UniverseCatalog.Kind.PLANET) continue;
            // The cosine of the angle between the two planes' normals.
            double dot = Math.sin(i) * Math.sin(body.inclination())
                * Math.cos(node - body.ascendingNode()) + Math.cos(i) * Math.cos(body.inclination());
            // Comparing the absolute value rejects planes within 10° of either parallel or
            // anti-parallel, so opposite-direction orbits in nearly the same plane also fail.
            if (Math.abs(dot) > Math.cos(Math.toRadians(10))) return false;
        }
        return true;
    }
    private ProceduralOrbits() {}
}
