/*
 * Keeps per-frame freefall frames and launch boost histories from the server, keyed by frame UUID,
 * and uses them to adjust an authoritative HugeSurfaceFrame. apply prefers the latest boost whose
 * tick has passed on the render clock and extrapolates it with SlingshotMotion. Without one it
 * samples the freefall trajectory, and without either it returns the frame unchanged. Ticks are
 * converted to seconds by dividing by 20.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.BlackHoleLaunchPacket;
import com.obrolio.stellarascent.network.FreefallFramePacket;
import com.obrolio.stellarascent.universe.SlingshotMotion;
import com.obrolio.stellarascent.universe.SnapshotTrajectory;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class ClientBlackHoleLaunch {
    private static final Map<UUID, ArrayDeque<BlackHoleLaunchPacket>> boosts = new HashMap<>();
    private static final Map<UUID, FreefallFramePacket> falls = new HashMap<>();
    private static final Map<UUID, SnapshotTrajectory> fallTracks = new HashMap<>();

    public static void receive(final FreefallFramePacket frame) {
        final FreefallFramePacket old = falls.get(frame.frame());
        // A frame older than the stored one for the same UUID is ignored.
        if (old != null && frame.tick() < old.tick()) return;
        // Above 128 tracked frames both maps are wiped together, so a fall always has a matching
        // track.
        if (falls.size() > 128) {
            falls.clear();
            fallTracks.clear();
        }
        falls.put(frame.frame(), frame);
        fallTracks.computeIfAbsent(frame.frame(), ignored -> new SnapshotTrajectory())
                .accept(frame.offset(), frame.velocity(), frame.tick() / 20.0);
    }

    public static void receive(final BlackHoleLaunchPacket packet) {
        if (boosts.size() > 128) boosts.clear();
        final ArrayDeque<BlackHoleLaunchPacket> history = boosts.computeIfAbsent(
                packet.frame(), ignored -> new ArrayDeque<>());
        // Out-of-order boosts are dropped, a boost with an equal tick replaces the last one, and
        // only the newest 8 are kept, in ascending tick order.
        if (!history.isEmpty() && packet.tick() < history.getLast().tick()) return;
        if (!history.isEmpty() && packet.tick() == history.getLast().tick()) history.removeLast();
        history.addLast(packet);
        while (history.size() > 8) history.removeFirst();
    }

    public static HugeSurfaceFrame apply(final UUID frame, final HugeSurfaceFrame authoritative) {
        final double now = StellarRenderClock.seconds();
        BlackHoleLaunchPacket boost = null;
        final ArrayDeque<BlackHoleLaunchPacket> history = boosts.get(frame);
        if (history != null) {
            for (final BlackHoleLaunchPacket sample : history) {
                // The last boost at or before now wins. For example, with ticks 100 and 120 at 5.5
                // seconds, tick 100 (5.0 s) applies because tick 120 is 6.0 s.
                if (sample.tick() / 20.0 <= now) boost = sample;
            }
        }
        if (boost == null) {
            final FreefallFramePacket fall = falls.get(frame);
            if (fall == null) return authoritative;
            // A track exists here because receive writes and clears falls and fallTracks together.
            final Vec3 delta = fallTracks.get(frame).sample(now);
            return authoritative.freefall(ClientHugeWorld.vector(delta),
                    ClientHugeWorld.vector(fall.velocity()), ClientHugeWorld.vector(fall.acceleration()));
        }
        final Vec3 delta = SlingshotMotion.offset(boost.offset(), boost.initialVelocity(),
                boost.velocity(), now - boost.tick() / 20.0);
        return authoritative.boosted(ClientHugeWorld.vector(delta), boost.spin());
    }

    public static void reset() {
        boosts.clear();
        falls.clear();
        fallTracks.clear();
    }

    private ClientBlackHoleLaunch() {}
}
