/*
 * Turns a galaxy pair's contact time and mass, plus a seed, into encounter statistics, formats
 * those as event text, and uses them to rotate and stretch points of the pair. The random counts
 * come from a generator seeded only by the seed and the pair id, so equal inputs to encounter give
 * equal results.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;

import org.joml.Vector3d;

/**
 * Deterministic galaxy-encounter diagnostics and the tidal deformation they imply.
 */
public final class CosmicEvolution {
    public record Encounter(double peakTidalRatio, double gasCompression,
                            int starFormations, int stellarCollisions,
                            int disruptedSystems, boolean tidalArms) {}

    public static Encounter encounter(GalacticModel.Galaxy pair, double fromTime, double toTime,
                                      long seed) {
        if (!Double.isFinite(fromTime) || !Double.isFinite(toTime) || toTime < fromTime) {
            throw new IllegalArgumentException("Invalid encounter interval");
        }
        double start = Math.max(fromTime, pair.contactTime());
        if (!Double.isFinite(start) || toTime < start) {
            return new Encounter(0.0, 0.0, 0, 0, 0, false);
        }
        double duration = Math.max(1.0, 8.76E14);
        // Fraction of the fixed encounter span covered since contact, times a mass scale clamped
        // to 0.05–20. Example: a full span with mass 1e12 gives tidal 1 and compression 0.35.
        // Tidal arms need compression above 0.08, which means tidal above about 0.052.
        double elapsed = Math.clamp((toTime - start) / duration, 0.0, 1.0);
        double mass = pair.pairMass();
        double massScale = Math.clamp(mass / 1.0e12, 0.05, 20.0);
        double tidal = elapsed * massScale;
        double compression = Math.clamp(Math.sqrt(tidal) * 0.35, 0.0, 1.0);
        SplittableRandom random = new SplittableRandom(ProceduralUniverse.mix(seed ^ pair.id()));
        // The three draws happen in a fixed order; reordering them would change every count for
        // the same seed.
        int formations = (int) Math.round(compression * random.nextDouble(20.0, 180.0));
        int stellar = (int) Math.round(compression * compression * random.nextDouble(0.01, 2.5));
        int systems = (int) Math.round(compression * random.nextDouble(1.0, 8.0));
        return new Encounter(tidal, compression, formations, stellar, systems, compression > 0.08);
    }

    public static List<String> describe(Encounter encounter) {
        if (!encounter.tidalArms()) {
            return List.of();
        }
        ArrayList<String> events = new ArrayList<>();
        // Locale.ROOT keeps the decimal separator independent of the system locale.
        events.add(String.format(Locale.ROOT, "Tidal arms formed; peak tidal strength %.3g.",
                encounter.peakTidalRatio()));
        events.add(String.format(Locale.ROOT,
                "Gas compressed to %.0f%% of its encounter volume; approximately %d star-forming regions ignited.",
                encounter.gasCompression() * 100.0, encounter.starFormations()));
        if (encounter.stellarCollisions() > 0) {
            events.add(encounter.stellarCollisions() + " rare stellar collision(s) were statistically resolved.");
        }
        if (encounter.disruptedSystems() > 0) {
            events.add(encounter.disruptedSystems()
                    + " planetary system(s) suffered encounter disruption; debris can become bound moonlets when the local solver resolves it.");
        }
        return List.copyOf(events);
    }

    /**
     * Rotates a galactic point by the encounter phase and stretches it into a tidal ellipsoid
     * once the galaxy pair has formed tidal arms; otherwise returns the point unchanged.
     */
    public static Vector3d deform(long seed, int stableId, double elapsed, Vector3d galactic) {
        // Clearing the low bit makes neighbouring ids, such as 4 and 5, read the same pair.
        GalacticModel.Galaxy pair = GalacticModel.galaxy(seed, stableId & ~1);
        Encounter encounter = encounter(pair, 0.0, elapsed, seed);
        if (!encounter.tidalArms()) {
            // Returns the caller's own vector, not a copy.
            return galactic;
        }
        double strength = Math.clamp(encounter.gasCompression(), 0.0, 0.65);
        // The rotation angle about Y is wrapped into [−π, π]. The stretch then lengthens x and
        // shrinks y and z; at strength 0.35 the factors are 1.63, 0.937 and 0.8775.
        double theta = Math.IEEEremainder(elapsed / 8.76E11, Math.PI * 2.0);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        double x = galactic.x * cos - galactic.z * sin;
        double z = galactic.x * sin + galactic.z * cos;
        return new Vector3d(x * (1.0 + strength * 1.8), galactic.y * (1.0 - strength * 0.18),
                z * (1.0 - strength * 0.35));
    }

    private CosmicEvolution() {}
}
