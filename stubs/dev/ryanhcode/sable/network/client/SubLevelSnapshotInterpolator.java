// Plain stand-in for the host mod dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator: only what this project calls.
package dev.ryanhcode.sable.network.client;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;

/** The poses a client sub-level received, by server tick, and the pose between them at a time. */
public class SubLevelSnapshotInterpolator {
    public record Snapshot(int gameTick, Pose3d pose) {}

    public final ObjectArrayList<Snapshot> buffer = new ObjectArrayList<>();
    /** The pose at the clock of the last tick. */
    private final Pose3d runningSnapshot = new Pose3d();
    /** Set when the server stopped sending poses (the body rests); the running pose then holds. */
    private boolean stopped;

    /** Writes the pose at the given tick into dest, between the two snapshots around it; the ends hold. */
    public void getSampleAt(double tick, Pose3d dest) {
        if (buffer.isEmpty()) return;
        Snapshot before = buffer.get(0);
        if (tick <= before.gameTick()) { dest.set(before.pose()); return; }
        for (Snapshot next : buffer) {
            if (next.gameTick() >= tick) { before.pose().lerp(next.pose(), (tick - before.gameTick()) / Math.max(1e-9, next.gameTick() - before.gameTick()), dest); return; }
            before = next;
        }
        dest.set(before.pose());
    }

    /** Moves the running pose to the clock; snapshots before the last one at or before the clock are dropped. */
    public void tick(double clock) {
        synchronized (buffer) {
            if (stopped || buffer.isEmpty()) return;
            while (buffer.size() > 1 && buffer.get(1).gameTick() <= clock) buffer.remove(0);
            getSampleAt(clock, runningSnapshot);
        }
    }

    /** A pose the server sent for a tick, kept in tick order; a stopped interpolator moves again. */
    public void receiveSnapshot(int tick, Pose3dc pose) {
        synchronized (buffer) {
            buffer.add(new Snapshot(tick, new Pose3d(pose)));
            buffer.sort(Comparator.comparingInt(Snapshot::gameTick));
            stopped = false;
        }
    }

    /** The server stopped sending poses: the running pose holds until the next snapshot. */
    public void receiveStop() { stopped = true; }
}
