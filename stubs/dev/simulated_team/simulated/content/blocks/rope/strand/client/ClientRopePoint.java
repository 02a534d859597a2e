// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopePoint: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.ArrayList;
import java.util.List;

/** A rope point on the client: the positions received, by interpolation tick. */
public class ClientRopePoint {
    public record Snapshot(Vector3dc position, double interpolationTick) {}

    private final List<Snapshot> snapshots = new ArrayList<>();

    public List<Snapshot> snapshots() { return snapshots; }

    /** Between the last two positions at the given part of a tick (the only position when one is known). */
    public Vector3d renderPos(float partialTick, Vector3d dest) {
        if (snapshots.isEmpty()) return dest.zero();
        Snapshot last = snapshots.get(snapshots.size() - 1);
        if (snapshots.size() == 1) return dest.set(last.position());
        return dest.set(snapshots.get(snapshots.size() - 2).position()).lerp(last.position(), partialTick);
    }
}
