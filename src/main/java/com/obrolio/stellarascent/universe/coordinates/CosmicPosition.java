/*
 * Represents a point in an unbounded 3-D block space. Each axis is an exact BigInteger region
 * count plus a double offset inside a region 1<<20 blocks wide, so precision stays the same
 * however far a point lies from zero. Positions are immutable. advance and shift build new
 * positions by normalizing each axis sum through Axis.of. localTo turns the exact difference from
 * another position back into a double vector, but only when every axis is within a given distance.
 */
package com.obrolio.stellarascent.universe.coordinates;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record CosmicPosition(Axis x, Axis y, Axis z) {
    /**
     * Region width in blocks, 1,048,576; offsets stay in the half-open range [-524,288, 524,288).
     */
    public static final int REGION_BLOCKS = 1 << 20;
    private static final BigDecimal WIDTH = BigDecimal.valueOf(REGION_BLOCKS);
    private static final BigDecimal HALF = WIDTH.divide(BigDecimal.valueOf(2));
    /**
     * Declared after WIDTH and HALF because of() reads both during static initialization; placed
     * earlier it would see them as null.
     */
    public static final CosmicPosition ZERO = of(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);

    public CosmicPosition {
        Objects.requireNonNull(x);
        Objects.requireNonNull(y);
        Objects.requireNonNull(z);
    }

    public record Axis(BigInteger region, double offset) {
        public Axis {
            Objects.requireNonNull(region);
            // The range is half-open so each exact block value maps to exactly one (region,
            // offset) pair.
            if (!Double.isFinite(offset) || offset < -REGION_BLOCKS / 2.0 || offset >= REGION_BLOCKS / 2.0) {
                throw new IllegalArgumentException("Offset must be local to its region");
            }
        }

        public static Axis of(BigDecimal blocks) {
            Objects.requireNonNull(blocks);
            // Rounds to the nearest region. For 524,288 blocks, floor((524,288 + 524,288) /
            // 1,048,576) = 1, which leaves an offset of -524,288.
            BigInteger cell = blocks.add(HALF).divide(WIDTH, 0, RoundingMode.FLOOR).toBigIntegerExact();
            double offset = blocks.subtract(new BigDecimal(cell).multiply(WIDTH)).doubleValue();
            // The exact remainder is below HALF, but converting it to double can round it up to
            // exactly HALF, which the constructor rejects; carrying one region keeps the pair
            // valid.
            if (offset >= REGION_BLOCKS / 2.0) {
                cell = cell.add(BigInteger.ONE);
                offset -= REGION_BLOCKS;
            }
            return new Axis(cell, offset);
        }

        public BigDecimal blocks() {
            return new BigDecimal(region).multiply(WIDTH).add(BigDecimal.valueOf(offset));
        }

        public Axis add(BigDecimal displacement) {
            // Normalize the local sum first so the resulting offset stays inside one region,
            // then carry its region count into the exact region integer.
            Axis local = of(BigDecimal.valueOf(offset).add(displacement));
            return new Axis(region.add(local.region), local.offset);
        }

        public BigDecimal subtract(Axis other) {
            // Exact result: the region difference times the width plus the offset difference, with
            // no double rounding until a caller converts it.
            return new BigDecimal(region.subtract(other.region)).multiply(WIDTH)
                    .add(BigDecimal.valueOf(offset).subtract(BigDecimal.valueOf(other.offset)));
        }
    }

    public static CosmicPosition of(BigDecimal x, BigDecimal y, BigDecimal z) {
        return new CosmicPosition(Axis.of(x), Axis.of(y), Axis.of(z));
    }

    public CosmicPosition advance(org.joml.Vector3dc velocity, double seconds) {
        if (!Double.isFinite(seconds) || !Double.isFinite(velocity.x())
                || !Double.isFinite(velocity.y()) || !Double.isFinite(velocity.z())) {
            throw new IllegalArgumentException("Finite motion required");
        }
        BigDecimal dt = BigDecimal.valueOf(seconds);
        return shift(
                BigDecimal.valueOf(velocity.x()).multiply(dt),
                BigDecimal.valueOf(velocity.y()).multiply(dt),
                BigDecimal.valueOf(velocity.z()).multiply(dt));
    }

    public CosmicPosition shift(BigDecimal dx, BigDecimal dy, BigDecimal dz) {
        return new CosmicPosition(x.add(dx), y.add(dy), z.add(dz));
    }

    /** Exact cosmic difference, returned only when it lies inside the requested bubble. */
    public org.joml.Vector3d localTo(CosmicPosition origin, double radius) {
        if (!Double.isFinite(radius) || radius <= 0.0) {
            throw new IllegalArgumentException("Finite bubble radius required");
        }
        org.joml.Vector3d delta = new org.joml.Vector3d(
                x.subtract(origin.x).doubleValue(),
                y.subtract(origin.y).doubleValue(),
                z.subtract(origin.z).doubleValue());
        // Checks the largest single-axis distance, so the bubble is a cube of half-width radius. A
        // gap too large for a double becomes infinite and is rejected as well.
        if (!delta.isFinite()
                || Math.max(Math.abs(delta.x), Math.max(Math.abs(delta.y), Math.abs(delta.z))) > radius) {
            throw new IllegalArgumentException("Different local physics bubble");
        }
        return delta;
    }
}
