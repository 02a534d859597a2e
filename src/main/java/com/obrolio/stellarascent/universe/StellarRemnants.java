/*
 * Turns collapsed stars into GalacticState.Hole entries that share lists with galactic central
 * holes, telling the two apart by id: stellar ids are below -1. local builds holes for one
 * system's collapsed stars from saved orbital state, and nearby merges them with galactic holes.
 * relative, velocity and name then handle each kind accordingly.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Identity and field contributions of stars that have collapsed to black holes.
 * Stellar holes use ids below -1, derived from their planet index, so they stay
 * distinct from galactic central holes.
 */
public final class StellarRemnants {
    public static boolean blackHole(UniverseCatalog.BodySpec spec, double seconds) {
        return spec.kind() == UniverseCatalog.Kind.STAR
                && StellarEvolution.view(spec, seconds).stage() == StellarEvolution.Stage.BLACK_HOLE;
    }

    /**
     * Maps planet index p to -p - 2, so 0 becomes -2 and 5 becomes -7; the range check keeps the
     * result within int range and no higher than -2.
     */
    public static int id(int planet) {
        if (planet < 0 || planet > 2147483645) throw new IllegalArgumentException("Stellar identity");
        return -planet - 2;
    }

    public static int planet(int galaxy) {
        if (galaxy >= -1) throw new IllegalArgumentException("Not a stellar hole");
        // Inverse of id: -7 gives 5.
        return -(galaxy + 2);
    }

    public static boolean stellar(int galaxy) { return galaxy < -1; }

    public static List<GalacticState.Hole> local(
            UniverseSavedData data, int system, long gameTime) {
        // Evaluated at the saved universe time plus the age at this game time; states with no mass
        // are skipped.
        double seconds = data.seconds() + data.age(gameTime);
        ArrayList<GalacticState.Hole> holes = new ArrayList<>();
        for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(system)) {
            if (!blackHole(entry.spec(), seconds)) continue;
            OrbitalGravity.State state = data.bodyNow(system, entry.body(), gameTime);
            if (state.mass() <= 0) continue;
            holes.add(new GalacticState.Hole(id(entry.planet()), CollisionPhysics.position(state),
                    CollisionPhysics.velocity(state), state.mass(), 0.0, 1.0));
        }
        return holes;
    }

    public static List<GalacticState.Hole> nearby(
            UniverseSavedData data, int system, Vec3 localPosition, long gameTime) {
        Vec3 origin = CollisionPhysics.position(data.location(system));
        ArrayList<GalacticState.Hole> holes = new ArrayList<>(data.galactic()
                .nearby(origin.add(localPosition), data.seconds() + data.age(gameTime)));
        holes.addAll(local(data, system, gameTime));
        return holes;
    }

    public static Vec3 relative(GalacticState.Hole hole, OrbitalGravity.State origin) {
        // Stellar holes come from the system's own body states, so they are returned as they are;
        // galactic holes are made relative to origin.
        return stellar(hole.galaxy()) ? hole.position()
                : hole.position().subtract(CollisionPhysics.position(origin));
    }

    public static Vec3 velocity(GalacticState.Hole hole, OrbitalGravity.State origin) {
        return stellar(hole.galaxy()) ? hole.velocity()
                : hole.velocity().subtract(CollisionPhysics.velocity(origin));
    }

    public static String name(int galaxy) {
        return stellar(galaxy)
                ? UniverseRegistry.entry(planet(galaxy)).spec().name() + " (stellar black hole)"
                : "Galaxy " + galaxy + " central black hole";
    }

    private StellarRemnants() {}
}
