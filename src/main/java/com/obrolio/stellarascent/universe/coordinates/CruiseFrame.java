/*
 * Describes a moving reference frame: an exact cosmic origin and a high-precision bulk velocity,
 * identified by a UUID and a revision number. Native physics uses double-precision local values
 * relative to the frame. position and velocity lift those local values into exact cosmic ones, and
 * coast advances the origin along the bulk velocity. recenter builds the next revision plus a
 * Rebase that maps old local values into the new frame. Differences too large for native physics
 * are refused, not clamped.
 */
package com.obrolio.stellarascent.universe.coordinates;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record CruiseFrame(UUID id, long revision, CosmicPosition origin, Velocity bulkVelocity) {
    public CruiseFrame {
        Objects.requireNonNull(id);
        Objects.requireNonNull(origin);
        Objects.requireNonNull(bulkVelocity);
        if (revision < 0) throw new IllegalArgumentException("Negative frame revision");
    }

    /** High-precision cruise velocity; native physics receives only a bounded difference. */
    public record Velocity(BigDecimal x, BigDecimal y, BigDecimal z) {
        public static final Velocity ZERO = of(new Vector3d());

        public Velocity {
            // Stripping trailing zeros makes record equality treat 1.50 and 1.5 as the same
            // velocity, because BigDecimal equality also compares scale.
            x = Objects.requireNonNull(x).stripTrailingZeros();
            y = Objects.requireNonNull(y).stripTrailingZeros();
            z = Objects.requireNonNull(z).stripTrailingZeros();
        }

        public static Velocity of(org.joml.Vector3dc vector) {
            finite(vector);
            return new Velocity(BigDecimal.valueOf(vector.x()), BigDecimal.valueOf(vector.y()),
                    BigDecimal.valueOf(vector.z()));
        }

        public Velocity add(org.joml.Vector3dc delta) {
            finite(delta);
            return new Velocity(x.add(BigDecimal.valueOf(delta.x())),
                    y.add(BigDecimal.valueOf(delta.y())), z.add(BigDecimal.valueOf(delta.z())));
        }

        public Vector3d relativeTo(Velocity frame, double nativeLimit) {
            // Subtracts exactly and only then converts to double. Every axis of the result must
            // lie within nativeLimit.
            return bounded(new Vector3d(x.subtract(frame.x).doubleValue(),
                    y.subtract(frame.y).doubleValue(), z.subtract(frame.z).doubleValue()), nativeLimit);
        }
    }

    /** Moves the frame origin by its bulk velocity over the given nonnegative interval. */
    public CruiseFrame coast(double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0)
            throw new IllegalArgumentException("Finite nonnegative interval required");
        BigDecimal dt = BigDecimal.valueOf(seconds);
        // Revision and velocity are kept. Only the origin moves, by velocity times seconds on each
        // axis.
        return new CruiseFrame(id, revision, origin.shift(
                bulkVelocity.x.multiply(dt), bulkVelocity.y.multiply(dt),
                bulkVelocity.z.multiply(dt)), bulkVelocity);
    }

    /** Converts a local native position into the exact cosmic coordinate of this frame. */
    public CosmicPosition position(Vector3dc local) {
        finite(local);
        // Advancing by the local vector for one second adds it exactly to the origin.
        return origin.advance(local, 1.0);
    }

    /** High-precision velocity for a local native velocity; no new frame is created. */
    public Velocity velocity(Vector3dc local) {
        return bulkVelocity.add(local);
    }

    /**
     * Create the next revision of this frame, moved by {@code localOffset} and
     * boosted by {@code velocityOffset}.
     */
    public Rebase recenter(Vector3dc localOffset, Vector3dc velocityOffset) {
        finite(localOffset); finite(velocityOffset);
        // incrementExact throws instead of wrapping past Long.MAX_VALUE, so revisions of one frame
        // id keep increasing.
        return new Rebase(this, new CruiseFrame(id, Math.incrementExact(revision),
                position(localOffset), velocity(velocityOffset)),
                new Vector3d(localOffset), new Vector3d(velocityOffset));
    }

    public record Rebase(CruiseFrame before, CruiseFrame after, Vector3d translation, Vector3d boost) {
        /**
         * Vector3d is mutable, so the constructor and the accessors copy it to keep the record's
         * state unchanged.
         */
        public Rebase { translation = new Vector3d(translation); boost = new Vector3d(boost); }

        public Vector3d translation() { return new Vector3d(translation); }

        public Vector3d boost() { return new Vector3d(boost); }

        public Vector3d position(Vector3dc oldLocal) {
            finite(oldLocal);
            // The new origin sits at translation in the old coordinates. With translation (100, 0,
            // 0), old local (150, 0, 0) becomes (50, 0, 0).
            return new Vector3d(oldLocal).sub(translation);
        }

        public Vector3d velocity(Vector3dc oldLocal) {
            finite(oldLocal);
            // Subtracting the boost gives the velocity relative to the boosted frame.
            return new Vector3d(oldLocal).sub(boost);
        }
    }

    private static void finite(Vector3dc vector) {
        if (vector == null || !vector.isFinite()) throw new IllegalArgumentException("Finite native vector required");
    }

    private static Vector3d bounded(Vector3d vector, double limit) {
        if (!Double.isFinite(limit) || limit <= 0 || !vector.isFinite()
                || Math.max(Math.abs(vector.x), Math.max(Math.abs(vector.y), Math.abs(vector.z))) > limit)
            throw new IllegalArgumentException("Requires a different cruise frame, not a native clamp");
        return vector;
    }
}
