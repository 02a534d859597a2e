/*
 * Stores the client's view of impact events: debris shards, flares and dead stars for one star
 * system. receive puts packets together, and once a full shard list is ready it replaces the
 * snapshot and updates each shard's trajectory. It then passes the packet on to runtime, audio and
 * shake handlers. Every query returns empty or neutral results unless the snapshot's system is the
 * one the client is in. reset clears this store and the related client state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ImpactPacket;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.SnapshotTrajectory;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class ClientImpacts {
    private static ImpactPacket snapshot;
    private static final ImpactPacket.Assembly assembly = new ImpactPacket.Assembly();
    private static List<ImpactPacket.Shard> allShards = List.of();
    private static final IntOpenHashSet deadStars = new IntOpenHashSet();
    private static final Map<Long, SnapshotTrajectory> tracks = new HashMap<>();

    public static void receive(ImpactPacket p) {
        // Stale packets are rejected before assembly, so they can't overwrite newer parts.
        if (snapshot != null && snapshot.system() == p.system() && p.tick() < snapshot.tick()) return;
        var complete = assembly.accept(p);
        // Until the assembly reports a complete shard list, nothing else changes.
        if (complete == null) return;
        if (snapshot == null || snapshot.system() != p.system()) tracks.clear();
        snapshot = p;
        allShards = complete;
        deadStars.clear();
        for (int id : p.deadStars()) deadStars.add(id);
        ImpactRuntime.client(p.system(), p.bodies());
        var keep = new HashSet<Long>();
        for (var s : allShards) {
            keep.add(s.id());
            tracks.computeIfAbsent(s.id(), id -> new SnapshotTrajectory())
                .accept(s.position(), s.velocity(), p.time());
        }
        // Trajectories of shards absent from the completed list are dropped.
        tracks.keySet().retainAll(keep);
        ImpactAudio.receive(p);
        ImpactShakeClient.receive(p);
    }

    public static boolean active() { return snapshot != null && snapshot.system() == ClientUniverse.system(); }
    /**
     * With no active snapshot every star counts as alive.
     */
    public static boolean starAlive(int system) { return !active() || !deadStars.contains(system); }
    public static List<ImpactPacket.Shard> shards() { return active() ? allShards : List.of(); }
    public static List<ImpactPacket.Flare> flares() { return active() ? snapshot.flares() : List.of(); }
    public static Vec3 position(ImpactPacket.Shard shard) { return position(shard, time()); }

    public static Vec3 position(ImpactPacket.Shard shard, double time) {
        var track = tracks.get(shard.id());
        // Shards without a trajectory stay at their snapshot position.
        return track == null ? shard.position() : track.orbitalSample(time, ClientUniverse.timeScale());
    }
    public static double time() { return ClientUniverse.simulationTime(); }
    /**
     * Age is clamped at zero for flares stamped after the current simulation time.
     */
    public static double age(ImpactPacket.Flare flare) { return Math.max(0, time() - flare.born()); }
    /**
     * The sky counts as bright while any flare is under 12 time units old.
     */
    public static boolean bright() { return flares().stream().anyMatch(f -> age(f) < 12); }
    public static void reset() {
        ImpactAudio.reset();
        ImpactShakeClient.reset();
        ImpactAftermathClient.reset();
        snapshot = null;
        allShards = List.of();
        assembly.reset();
        tracks.clear();
        deadStars.clear();
        // Galactic, beam-sky and impact-runtime state are cleared along with this store.
        ClientGalactic.reset();
        StellarBeamSky.reset();
        ImpactRuntime.resetClient();
    }
    private ClientImpacts() {}
}
