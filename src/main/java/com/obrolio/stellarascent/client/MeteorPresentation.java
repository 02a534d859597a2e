package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.ProceduralUniverse;

import net.minecraft.world.phys.Vec3;

/** Brightness and trail rules for meteor and comet rendering. */
public final class MeteorPresentation {
    public static final int MAX_WAKES = 64;
    public static final double TRAIL_SECONDS = 1.1;
    private static final double SHOWER_PERIOD = 120.0;
    private static final double SHOWER_DURATION = 30.0;

    /** Glows only while crossing an atmosphere. */
    public static double glow(long seed, double ice, boolean atmospheric) {
        return glow(seed, ice, atmospheric, 1.0);
    }

    /** Deterministic sky-clock intensity for a seeded atmospheric shower; absence returns zero. */
    public static double shower(long catalogSeed, int system, int body, int stream, double seconds) {
        // Mixes system, body and stream with distinct odd multipliers, so each shower gets its own
        // phase.
        long key = ProceduralUniverse.mix(catalogSeed
                ^ system * 0x9e3779b97f4a7c15L
                ^ body * -3335678366873096957L
                ^ stream * -7723592293110705685L);
        // Takes the low 15 bits as a fraction of 32768, which sets a phase offset in the range [0,
        // 120) seconds.
        double phase = (ProceduralUniverse.mix(key ^ 0x48f0a9d4L) & 0x7fff) / 32768.0
                * SHOWER_PERIOD;
        // Java's % keeps the sign of the dividend, so negative times are wrapped back into [0,
        // 120).
        double t = (seconds + phase) % SHOWER_PERIOD; if (t < 0) t += SHOWER_PERIOD;
        if (t >= SHOWER_DURATION) return 0.0;
        // The shower ramps in and out over 2.5 seconds at each end. For example, t=1 gives 0.4,
        // and t=15 gives 1.
        double edge = Math.min(t, SHOWER_DURATION - t) / 2.5;
        return Math.clamp(edge, 0.0, 1.0);
    }

    /** Show strongly during a real atmospheric shower, otherwise preserve subtle background visibility. */
    public static double glow(long seed, double ice, boolean atmospheric, double shower) {
        // Atmospheric glow never drops below 0.7, so showers only brighten above that floor.
        return atmospheric ? Math.max(0.7, Math.clamp(shower, 0.0, 1.0)) : 0.0;
    }

    public static boolean comet(long seed, double ice) { return MeteorField.comet(seed, ice); }

    /** Normalised activity from the local star's flux; non-comets and dark stars stay dormant. */
    public static double cometActivity(long seed, double ice, double luminosity, double distanceAU) {
        if (!comet(seed, ice) || luminosity <= 0.0 || distanceAU <= 0.0) return 0.0;
        double flux = luminosity / (distanceAU * distanceAU);
        // Smoothstep over flux from 0.04 to 0.36. For example, flux 0.2 gives t=0.5 and activity
        // 0.5.
        double t = Math.clamp((flux - 0.04) / 0.32, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Comet brightness from activity, size and distance. */
    public static double cometSignal(double activity, double radiusBlocks, double distanceAU) {
        // Returns zero early only for finite inputs. Non-finite inputs fall through to the clamp.
        if (activity == 0.0 && Double.isFinite(radiusBlocks) && Double.isFinite(distanceAU)) return 0.0;
        return Math.clamp(activity * Math.sqrt(Math.max(0.0, radiusBlocks) / 64.0)
                / Math.pow(1.0 + Math.max(0.0, distanceAU) * 2.0, 1.5), 0.0, 1.0);
    }

    /** Entry glow grows with air density and with relative speed above 40. */
    public static double entryGlow(double density, double relativeSpeed) {
        if (density <= 1.0e-6 || relativeSpeed < 40.0) return 0.0;
        // For example, density 1 at speed 100 gives 0.5. Glow reaches 1 at speed 160.
        return Math.clamp(Math.sqrt(density) * (relativeSpeed - 40.0) / 120.0, 0.0, 1.0);
    }

    /** The tail extends from the head directly away from the star. */
    public static Vec3 cometTail(Vec3 head, Vec3 star, double length) {
        return head.add(OrbitalField.unit(head.subtract(star)).scale(length));
    }

    /** Glow signal attenuated with range. */
    public static double signal(double glow, double radiusBlocks, double range) {
        if (glow == 0.0 && Double.isFinite(radiusBlocks) && Double.isFinite(range)) return 0.0;
        double visibilityRange = 8.0e6;
        // Size is measured against a 24-block radius. Radii below 1 count as 1, so a tiny glowing
        // rock never reaches zero.
        return Math.clamp(glow * Math.sqrt(Math.max(1.0, radiusBlocks) / 24.0)
                / Math.pow(1.0 + Math.max(0.0, range) / visibilityRange, 1.25), 0.0, 1.0);
    }

    /** Reflected light of a rock, fading with range. */
    public static double reflectedSignal(double radiusBlocks, double range) {
        return Math.clamp(Math.sqrt(Math.max(0.0, radiusBlocks) / 24.0)
                / Math.pow(1.0 + Math.max(0.0, range) / 2.0e6, 1.5), 0.0, 1.0);
    }

    /**
     * Projected visible trail length; short trails are stretched toward about four pixels.
     */
    public static double trailLength(double projectedLength, double pixel) {
        // Degenerate lengths or pixel sizes pass through unchanged, with negative lengths floored
        // at 0.
        if (projectedLength <= 0.0 || pixel <= 0.0) return Math.max(0.0, projectedLength);
        return Math.max(projectedLength,
                4.0 * pixel * projectedLength / (projectedLength + pixel * 0.02));
    }

    private MeteorPresentation() {}
}
