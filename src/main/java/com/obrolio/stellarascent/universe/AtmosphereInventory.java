package com.obrolio.stellarascent.universe;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/** Exact deterministic gas storage/transfer accounting for one planetary atmosphere. */
public final class AtmosphereInventory {
    /** Mass of one integration unit. */
    public static final double MASS_PER_UNIT = 0.061250000000000006;

    private AtmosphereInventory() {}

    /** Integration units of gas giving 1 atm over the body's cube surface. */
    public static double unitsPerAtmosphere(double halfExtent, double earthGravity) {
        if (!Double.isFinite(halfExtent) || halfExtent <= 0
                || !Double.isFinite(earthGravity) || earthGravity <= 0) {
            throw new IllegalArgumentException("Invalid body geometry");
        }
        // Mass needed over the cube's surface, 24·h² (six faces of side 2h), divided by g times
        // the unit mass. With h = 1 and g = 1 that is about 101325·24/(9.80665·0.06125) ≈ 4.05e6
        // units.
        return 101_325.0 * (24.0 * halfExtent * halfExtent) / (9.80665 * earthGravity * MASS_PER_UNIT);
    }

    public static double pressure(double naturalAtm, BigInteger released,
                                  double unitsPerAtmosphere) {
        // DECIMAL64 allows 16 significant digits, enough for a double result while released grows
        // without bound.
        double added = new BigDecimal(released).divide(
                BigDecimal.valueOf(unitsPerAtmosphere), MathContext.DECIMAL64).doubleValue();
        return Math.max(0, naturalAtm + added);
    }

    /** Units that still have to be released to reach the target pressure. */
    public static BigInteger needed(double naturalAtm, BigInteger released,
                                    double unitsPerAtmosphere, double targetAtm) {
        BigDecimal delta = BigDecimal.valueOf(targetAtm).subtract(BigDecimal.valueOf(naturalAtm))
                .multiply(BigDecimal.valueOf(unitsPerAtmosphere));
        // Rounding up ensures that releasing the returned count reaches or just passes the target;
        // targets below natural pressure give zero.
        BigInteger total = delta.setScale(0, RoundingMode.CEILING).toBigInteger();
        return total.subtract(released).max(BigInteger.ZERO);
    }

    /** Exact removable gas, including the natural atmosphere, capped at the request. */
    public static BigInteger withdrawable(double naturalAtm, BigInteger released,
                                          double unitsPerAtmosphere, int requested) {
        if (requested <= 0) return BigInteger.ZERO;
        BigDecimal natural = BigDecimal.valueOf(naturalAtm)
                .multiply(BigDecimal.valueOf(unitsPerAtmosphere));
        // The natural share is truncated, and a negative sum counts as zero.
        BigInteger inventory = natural.toBigInteger().add(released).max(BigInteger.ZERO);
        return inventory.min(BigInteger.valueOf(requested));
    }
}
