/*
 * Keeps a client ship's received frames as a tick-sorted snapshot buffer, which the caller owns
 * and passes in, plus a per-tick velocity map that accept keeps aligned with the buffer's ticks.
 * accept must run before sample can yield a pose: the first packet switches the history to
 * managed, and later rebase packets move every stored pose and velocity into the new frame. sample
 * then reads a pose for a fractional tick clock, and prune trims stale snapshots; clear returns to
 * the unmanaged state.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.network.HugeShipFramePacket;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;

/**
 * Client-side history of received server ship frames.
 *
 * <p>Between two snapshots the pose follows a motion curve built from their
 * velocities. After the last snapshot it extrapolates from that tick's velocity
 * instead of holding the final point.
 */
public final class ShipSnapshotHistory {
    /**
     * Velocities are keyed by tick so they match buffer snapshots by gameTick.
     */
    private record Velocity(Vector3d linear, Vector3d angular) { }
    private final Map<Integer, Velocity> velocity = new HashMap<>(); private boolean managed;
    public boolean managed() { return managed; }
    public void clear() { managed = false; velocity.clear(); }

    /**
     * Returns false while unmanaged, for an empty buffer, or when the clock is past the newest
     * snapshot and that snapshot has no velocity. The buffer must be sorted by tick, as accept
     * leaves it.
     */
    public boolean sample(final List<SubLevelSnapshotInterpolator.Snapshot> buffer, final double clock, final Pose3d out) {
        if (!managed || buffer.isEmpty()) return false;
        SubLevelSnapshotInterpolator.Snapshot before = null;
        for (final SubLevelSnapshotInterpolator.Snapshot next : buffer) {
            if (next.gameTick() == clock) { out.set(next.pose()); return true; }
            if (next.gameTick() > clock) {
                // A clock before the oldest snapshot clamps to that snapshot's pose rather than
                // extrapolating backwards.
                if (before == null) { out.set(next.pose()); return true; }
                final Velocity a = velocity.get(before.gameTick()), b = velocity.get(next.gameTick());
                // span is in ticks; the curve receives it in seconds, plus the fraction of the way
                // from before to next. For example, ticks 10 and 14 at clock 11 give 0.2 s and
                // 0.25, and a missing velocity is passed as null.
                final double span = next.gameTick() - before.gameTick();
                ShipMotionCurve.between(before.pose(),
                    a == null ? null : a.linear, next.pose(), b == null ? null : b.linear,
                    span * 0.05, (clock - before.gameTick()) / span, out);
                return true;
            }
            before = next;
        }
        // Here before is the newest snapshot.
        final Velocity v = velocity.get(before.gameTick());
        if (v == null) return false;
        ShipMotionCurve.ahead(before.pose(), v.linear, v.angular, clock - before.gameTick(), out);
        // Acceleration is the finite difference of the last two accepted velocities.
        if (buffer.size() > 1) {
            final SubLevelSnapshotInterpolator.Snapshot previous = buffer.get(buffer.size() - 2);
            final Velocity pv = velocity.get(previous.gameTick());
            final double span = (before.gameTick() - previous.gameTick()) * 0.05;
            if (pv != null && span > 0) {
                // dt is capped at 5 ticks (0.25 s), which bounds the quadratic term. For example,
                // velocities 10 then 12 one tick apart give an acceleration of 40, and 2 ticks
                // ahead this adds 0.5 × 0.1² × 40 = 0.2 blocks; a non-finite result is skipped.
                final double dt = Math.clamp(clock - before.gameTick(), 0, 5) * 0.05;
                final Vector3d acceleration = new Vector3d(v.linear).sub(pv.linear).div(span);
                if (acceleration.isFinite()) out.position().fma(0.5 * dt * dt, acceleration);
            }
        }
        return true;
    }

    /**
     * Drops the oldest snapshots while they are more than 6 ticks before clock, but always keeps
     * two; for example, ticks 90, 93, 95 and 99 at clock 100 lose 90 and 93.
     */
    public static void prune(final List<SubLevelSnapshotInterpolator.Snapshot> samples, final double clock) {
        while (samples.size() > 2 && samples.getFirst().gameTick() < clock - 6) samples.removeFirst();
    }

    public void accept(final HugeShipFramePacket packet, final List<SubLevelSnapshotInterpolator.Snapshot> buffer,
                       final Pose3d running) {
        // The first packet empties the buffer and snaps running to its pose; a rebase flag on that
        // packet is not applied.
        if (!managed) { buffer.clear(); running.set(packet.pose()); managed = true; }
        else if (packet.rebase()) {
            // On rebase, stored linear and angular velocities are rotated and shifted by the
            // packet, and every buffered pose and the running pose are transformed, so older
            // history matches the new frame.
            velocity.replaceAll((tick, v) -> new Velocity(packet.rotation().transform(v.linear).add(packet.velocityShift()),
                packet.rotation().transform(v.angular).add(packet.spinShift())));
            for (int i = 0; i < buffer.size(); i++) {
                final var old = buffer.get(i);
                buffer.set(i, new SubLevelSnapshotInterpolator.Snapshot(old.gameTick(),
                    ShipPoseRebase.transform(old.pose(), packet.translation(), packet.rotation())));
            }
            running.set(ShipPoseRebase.transform(running, packet.translation(), packet.rotation()));
        }
        // A repeated tick replaces the earlier snapshot for that tick.
        buffer.removeIf(s -> s.gameTick() == packet.tick());
        buffer.add(new SubLevelSnapshotInterpolator.Snapshot(packet.tick(), packet.pose()));
        // A packet without linear velocity stores none, so sample treats that tick as having no
        // velocity.
        if (packet.linear() != null) velocity.put(packet.tick(), new Velocity(packet.linear(), packet.angular()));
        buffer.sort(Comparator.comparingInt(
            SubLevelSnapshotInterpolator.Snapshot::gameTick));
        while (buffer.size() > 32) buffer.removeFirst();
        final var ticks = new HashSet<Integer>();
        for (final var s : buffer) ticks.add(s.gameTick());
        velocity.keySet().retainAll(ticks);
    }
}
