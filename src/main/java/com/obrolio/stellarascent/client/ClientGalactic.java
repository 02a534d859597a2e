/*
 * Keeps the latest galactic snapshot for the client and predicts hole positions between snapshots.
 * receive drops older snapshots of the same system, then feeds each hole's state into its own
 * trajectory and discards tracks for holes no longer listed. position samples those tracks at the
 * client's simulation time and rate, memoising results until either value changes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.GalacticPacket;
import com.obrolio.stellarascent.universe.SnapshotTrajectory;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Client store for the galactic state; holes extrapolate between snapshots along their trajectories. */
public final class ClientGalactic {
    private static GalacticPacket packet;
    private static final Int2ObjectOpenHashMap<SnapshotTrajectory> tracks = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectOpenHashMap<Vec3> positions = new Int2ObjectOpenHashMap<>();
    /**
     * NaN never equals any time, so the first position call after a receive or reset always clears
     * the cache.
     */
    private static double positionTime = Double.NaN;
    private static double positionRate;

    public static void receive(GalacticPacket p) {
        // A snapshot from the same system with a lower tick is stale and ignored; equal ticks are
        // accepted.
        if (packet != null && packet.system() == p.system() && p.tick() < packet.tick()) return;
        // Switching systems drops every trajectory so old holes never blend into new ones.
        if (packet == null || packet.system() != p.system()) tracks.clear();
        packet = p;
        positions.clear();
        positionTime = Double.NaN;
        var ids = new IntOpenHashSet();
        for (var h : p.holes()) {
            ids.add(h.id());
            tracks.computeIfAbsent(h.id(), id -> new SnapshotTrajectory()).accept(h.position(), h.velocity(), p.simulationTime());
        }
        // Trajectories for holes missing from this snapshot are removed.
        tracks.keySet().retainAll(ids);
    }

    public static double epoch() {
        return packet == null ? 0 : packet.epoch();
    }

    static Object snapshotIdentity() {
        return packet;
    }

    public static List<GalacticPacket.Hole> holes() {
        // Holes are hidden while the stored snapshot belongs to a system other than the one the
        // client is in.
        return packet != null && packet.system() == ClientUniverse.system() ? packet.holes() : List.of();
    }

    /** A hole's position at the current simulation time, cached per time and rate. */
    public static Vec3 position(GalacticPacket.Hole h) {
        double time = ClientUniverse.simulationTime();
        double rate = ClientUniverse.timeScale();
        if (time != positionTime || rate != positionRate) {
            positions.clear();
            positionTime = time;
            positionRate = rate;
        }
        var value = positions.get(h.id());
        if (value != null) return value;
        var track = tracks.get(h.id());
        // A hole without a trajectory falls back to its raw snapshot position.
        value = track == null ? h.position() : track.orbitalSample(time, rate);
        positions.put(h.id(), value);
        return value;
    }

    public static void reset() { packet = null; tracks.clear(); positions.clear(); positionTime = Double.NaN; }

    private ClientGalactic() {}
}
