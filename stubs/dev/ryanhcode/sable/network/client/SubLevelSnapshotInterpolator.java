// Plain stand-in for the host mod dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator: only what this project calls.
package dev.ryanhcode.sable.network.client;

import dev.ryanhcode.sable.companion.math.Pose3d;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/** The poses a client sub-level received, by server tick, and the pose between them at a time. */
public class SubLevelSnapshotInterpolator {
    public record Snapshot(int gameTick, Pose3d pose) {}

    public final ObjectArrayList<Snapshot> buffer = new ObjectArrayList<>();

    /** Writes the pose at the given tick into dest, between the two snapshots around it; the ends hold. */
    public Pose3d getSampleAt(double tick, Pose3d dest) {
        if (buffer.isEmpty()) return dest;
        Snapshot before = buffer.get(0);
        if (tick <= before.gameTick()) return dest.set(before.pose());
        for (Snapshot next : buffer) {
            if (next.gameTick() >= tick) return before.pose().lerp(next.pose(), (tick - before.gameTick()) / Math.max(1e-9, next.gameTick() - before.gameTick()), dest);
            before = next;
        }
        return dest.set(before.pose());
    }
}
