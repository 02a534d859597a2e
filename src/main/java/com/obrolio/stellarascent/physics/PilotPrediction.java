package com.obrolio.stellarascent.physics;

import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.world.phys.Vec3;

/** A local motion estimate plus authoritative reconciliation. */
public final class PilotPrediction {
    /**
     * At most this many unacknowledged steps are predicted ahead of the server.
     */
    public static final int MAX_PENDING = 3;
    private final NavigableMap<Long, Vec3> pending = new TreeMap<>();
    private Vec3 point = Vec3.ZERO;
    private Vec3 correction = Vec3.ZERO;
    /**
     * -1 means nothing is acknowledged yet, so a first sequence of 0 is accepted.
     */
    private long acknowledged = -1;
    /**
     * Until the first authoritative position arrives, carry and predict do nothing.
     */
    private boolean ready;

    public boolean ready() { return ready; }

    public void reset() {
        pending.clear();
        acknowledged = -1;
        ready = false;
        point = correction = Vec3.ZERO;
    }

    public int pendingTicks() { return pending.size(); }
    public boolean saturated() { return pending.size() >= MAX_PENDING; }

    /** Moves the predicted point by the given displacement once ready. */
    public void carry(Vec3 displacement) {
        if (!ready) return;
        point = point.add(displacement);
    }

    /** Carries the point and decays the residual whenever the displacement is non-zero. */
    public void transport(Vec3 displacement, double seconds) {
        carry(displacement);
        if (displacement.lengthSqr() > 0) {
            correction = correction.scale(transportDecay(seconds));
        }
    }

    /** Renders with the residual decayed as in transport, offset by the displacement. */
    public Vec3 renderTransport(Vec3 currentVelocity, double partial,
                                Vec3 displacement, double seconds) {
        Vec3 residual = displacement.lengthSqr() > 0
                ? correction.scale(transportDecay(seconds)) : correction;
        return render(currentVelocity, partial, residual).add(displacement);
    }

    private static double transportDecay(double seconds) {
        // The residual keeps 0.55 per 1/20 second of travel. Example: 0.1 s leaves 0.55^2, about
        // 0.30. Negative time counts as zero.
        return Math.pow(0.55, 20.0 * Math.max(0, seconds));
    }

    public void predict(long sequence, Vec3 displacement) {
        if (!ready) return;
        // Relaxation runs even for a sequence already seen, but not while saturated.
        if (!saturated() && displacement.lengthSqr() > 0) {
            correction = relax(correction, displacement, 1);
        }
        if (sequence <= acknowledged || pending.containsKey(sequence)) return;
        // No further steps are predicted once the pending horizon is full.
        if (saturated()) return;
        pending.put(sequence, displacement);
        point = point.add(displacement);
    }

    public void accept(long sequence, Vec3 authoritative) {
        // Equal sequences are accepted again, so a repeated acknowledgement realigns the point.
        if (sequence < acknowledged) return;
        acknowledged = sequence;
        // Steps up to the acknowledged one are dropped; the later steps are replayed on top of the
        // authoritative position.
        pending.headMap(sequence, true).clear();
        Vec3 replay = authoritative;
        for (Vec3 motion : pending.values()) replay = replay.add(motion);
        // The jump between old and new estimates becomes a residual that is decayed away, so the
        // rendered position does not snap. The first acceptance leaves the residual unchanged.
        if (ready) correction = correction.add(point.subtract(replay));
        point = replay;
        ready = true;
    }

    public Vec3 render(Vec3 currentVelocity, double partial) {
        return render(currentVelocity, partial, correction);
    }

    private Vec3 render(Vec3 currentVelocity, double partial, Vec3 residual) {
        // A stationary body renders at the point plus the full residual, without partial-tick
        // interpolation.
        if (currentVelocity.lengthSqr() == 0) return point.add(residual);
        double fraction = Math.clamp(partial, 0, 1);
        // While saturated the residual is held as is and no velocity is extrapolated.
        return point.add(saturated() ? residual
                : relax(residual, currentVelocity.scale(1.0 / 20), fraction))
                .add(currentVelocity.scale((saturated() ? 0 : fraction) / 20));
    }

    // Removes part of the error over the elapsed time, limiting the removal along
    // the motion direction so it cannot run against the predicted step.
    private static Vec3 relax(Vec3 correction, Vec3 motion, double elapsedTicks) {
        Vec3 amount = correction.scale(1 - Math.pow(0.55, elapsedTicks));
        double speed = motion.length();
        if (speed > 0) {
            Vec3 direction = motion.scale(1 / speed);
            // Half the step length per tick is allowed against the motion direction; any excess
            // along it is cancelled.
            double revert = amount.dot(direction) - speed * elapsedTicks * 0.5;
            if (revert > 0) amount = amount.subtract(direction.scale(revert));
        }
        return correction.subtract(amount);
    }

    public Vec3 position() { return point; }
}
