/*
 * Buffers ship frame packets on the client and applies them to ship sublevels once their session
 * matches the active huge world or a watching camera. receive queues each packet per ship and may
 * call commit, which drains each queue up to the last matching packet: it rebases poses and rider
 * positions, feeds the ship's interpolator and records a short per-ship motion history. forces and
 * pointVelocity read that history to blend or extrapolate acceleration, spin and point velocity at
 * fractional ticks. All state is static, capped in size and cleared by reset.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.HugeShipRenderFrameAccessor;
import com.obrolio.stellarascent.network.HugeShipFramePacket;
import com.obrolio.stellarascent.world.huge.HugeLunarValidation;
import com.obrolio.stellarascent.world.huge.ShipInterpolationReset;
import com.obrolio.stellarascent.world.huge.ShipPoseRebase;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.SimulatedClient;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class HugeShipFrames {

    /**
     * Undelivered packets per ship, oldest first; insertion order lets eviction drop the ship
     * queued longest ago.
     */
    private static final Map<UUID, ArrayDeque<HugeShipFramePacket>> pending = new LinkedHashMap<>();

    /**
     * One sample in a newest-first chain linked through previous; linear, angular and proper may
     * be null.
     */
    private record Motion(int tick, Pose3d pose, Vector3d linear, Vector3d angular,
                          Vector3d proper, Motion previous) {}

    private static final Map<UUID, Motion> motion = new HashMap<>();

    /**
     * Insertion-ordered, so the cap in receive drops the oldest entry.
     */
    private static final Map<UUID, UUID> sessions = new LinkedHashMap<>();

    public static UUID session(UUID ship) {
        return sessions.get(ship);
    }

    /**
     * A ship with no recorded session counts as visible; otherwise only when its session is the
     * active one.
     */
    public static boolean visible(UUID ship) {
        var session = sessions.get(ship);
        var active = ClientHugeWorld.active();
        return session == null || active != null && session.equals(active.session());
    }

    public record Forces(Vector3d acceleration, Vector3d omega, Vector3d alpha, boolean proper) {}

    public static Forces forces(UUID ship) {
        return forces(ship, Double.POSITIVE_INFINITY);
    }

    /**
     * Walks back to the newest sample whose predecessor's tick is at most tick, then differences
     * the pair: at ticks 100 and 102 with linear rising by (0, 1, 0), hz is 10 and acceleration
     * (0, 10, 0) per second. Spin and stored proper acceleration are blended by tick's clamped
     * position in the pair. Without a stored proper acceleration, the differenced one is returned
     * and the flag is false. The default infinite tick picks the newest sample at blend 1.
     */
    public static Forces forces(UUID ship, double tick) {
        var m = motion.get(ship);
        if (m == null || m.linear == null) {
            return null;
        }
        while (m.previous != null && tick < m.previous.tick) m = m.previous;
        var a = new Vector3d();
        var alpha = new Vector3d();
        var p = m.previous;
        if (p != null && p.linear != null && m.tick > p.tick) {
            double hz = 20.0 / (m.tick - p.tick);
            a.set(m.linear).sub(p.linear).mul(hz);
            alpha.set(m.angular).sub(p.angular).mul(hz);
        }
        double blend = p == null || m.tick <= p.tick ? 1.0
                : Math.clamp((tick - p.tick) / (m.tick - p.tick), 0, 1);
        var omega = p == null ? new Vector3d(m.angular) : new Vector3d(p.angular).lerp(m.angular, blend);
        var proper = m.proper == null ? a
                : p == null || p.proper == null ? new Vector3d(m.proper)
                        : new Vector3d(p.proper).lerp(m.proper, blend);
        return new Forces(proper, omega, alpha, m.proper != null);
    }

    /**
     * Integer.MIN_VALUE marks no history, so any real tick compares greater.
     */
    public static int latestTick(UUID ship) {
        var m = motion.get(ship);
        return m == null ? Integer.MIN_VALUE : m.tick;
    }

    /**
     * Velocity per second of a ship-local point at a fractional tick. Between two samples with
     * velocity data the two rigid-body velocities are blended; past the newest, the last linear
     * change is extrapolated for at most 5 ticks.
     */
    public static Vector3d pointVelocity(UUID ship, Vector3dc local, double tick) {
        var m = motion.get(ship);
        if (m == null) {
            return null;
        }
        while (m.previous != null && tick < m.previous.tick) m = m.previous;
        if (tick < m.tick && m.previous != null && m.linear != null && m.previous.linear != null) {
            double blend = Math.clamp((tick - m.previous.tick) / (m.tick - m.previous.tick), 0, 1);
            return instant(m.previous, local).lerp(instant(m, local), blend);
        }
        if (m.linear != null) {
            var velocity = instant(m, local);
            if (m.previous != null && m.previous.linear != null && m.tick > m.previous.tick) {
                velocity.fma(Math.clamp(tick - m.tick, -5, 5)
                                / (m.tick - m.previous.tick),
                        new Vector3d(m.linear).sub(m.previous.linear));
            }
            return velocity;
        }
        // Without velocity data, the point's motion between poses gives a velocity at the pair's
        // midpoint tick. With a third sample, the two midpoints are (m.tick - older.tick) / 2
        // ticks apart, which at 20 ticks per second is that span over 40 seconds: for ticks 98,
        // 100, 102 they are 0.1 s apart, so the factor is 10. The result is extrapolated from the
        // midpoint by up to 5 ticks of 0.05 s.
        if (m.previous != null && m.tick > m.previous.tick) {
            var velocity = m.pose.transformPosition(new Vector3d(local))
                    .sub(m.previous.pose.transformPosition(new Vector3d(local)))
                    .mul(20.0 / (m.tick - m.previous.tick));
            var older = m.previous.previous;
            if (older != null && m.previous.tick > older.tick) {
                var oldVelocity = m.previous.pose.transformPosition(new Vector3d(local))
                        .sub(older.pose.transformPosition(new Vector3d(local)))
                        .mul(20.0 / (m.previous.tick - older.tick));
                var acceleration = new Vector3d(velocity).sub(oldVelocity)
                        .mul(40.0 / (m.tick - older.tick));
                velocity.fma(Math.clamp(tick - (m.tick + m.previous.tick) * 0.5, -5, 5) * 0.05,
                        acceleration);
            }
            return velocity;
        }
        return null;
    }

    /**
     * Copies the chain, keeping at most count nodes.
     */
    private static Motion retain(Motion m, int count) {
        return m == null || count == 0 ? null
                : new Motion(m.tick, m.pose, m.linear, m.angular, m.proper, retain(m.previous, count - 1));
    }

    /**
     * Angular velocity crossed with the point's offset from the pose position, plus linear
     * velocity.
     */
    private static Vector3d instant(Motion m, Vector3dc local) {
        Vector3d r = m.pose.transformPosition(new Vector3d(local)).sub(m.pose.position());
        return new Vector3d(m.angular).cross(r).add(m.linear);
    }

    /**
     * A rebase first carries the whole history into the new frame, so later differences compare
     * like with like. A packet for the same tick replaces the head, a later one pushes it down
     * with up to 32 older nodes kept, and an earlier one is ignored. Past 512 ships, histories
     * without pending packets are dropped, except p's.
     */
    static void motion(HugeShipFramePacket p) {
        sessions.put(p.ship(), p.session());
        var m = motion.get(p.ship());
        if (m != null && p.rebase()) {
            m = transform(m, p);
        }
        if (m == null || p.tick() >= m.tick) {
            var previous = m == null ? null : p.tick() == m.tick ? m.previous : retain(m, 32);
            motion.put(p.ship(), new Motion(p.tick(), p.pose(), p.linear(), p.angular(),
                    p.properAcceleration(), previous));
        }
        if (motion.size() > 512) {
            motion.keySet().removeIf(id -> !pending.containsKey(id) && !id.equals(p.ship()));
        }
    }

    /**
     * Velocities are rotated and shifted by the packet's velocity and spin offsets; proper
     * acceleration is only rotated.
     */
    private static Motion transform(Motion m, HugeShipFramePacket p) {
        return m == null ? null : new Motion(m.tick,
                ShipPoseRebase.transform(m.pose, p.translation(), p.rotation()),
                m.linear == null ? null : p.rotation().transform(new Vector3d(m.linear)).add(p.velocityShift()),
                m.angular == null ? null : p.rotation().transform(new Vector3d(m.angular)).add(p.spinShift()),
                m.proper == null ? null : p.rotation().transform(new Vector3d(m.proper)),
                transform(m.previous, p));
    }

    /**
     * Runs the heartbeat for every packet, applied or not. putIfAbsent here leaves an existing
     * session in place; motion overwrites it when the packet is committed. Each queue and the set
     * of queued ships are each capped at 256, oldest first out.
     */
    public static void receive(HugeShipFramePacket p) {
        NativeMotionClock.heartbeat(p.tick());
        sessions.putIfAbsent(p.ship(), p.session());
        if (sessions.size() > 1024) {
            sessions.remove(sessions.keySet().iterator().next());
        }
        var queue = pending.computeIfAbsent(p.ship(), unused -> new ArrayDeque<>());
        queue.addLast(p);
        if (queue.size() > 256) {
            queue.removeFirst();
        }
        if (pending.size() > 256) {
            pending.remove(pending.keySet().iterator().next());
        }
        var active = ClientHugeWorld.active();
        // Enabled by a system property: at tick 1000 of the active session it restarts the native
        // clock, then requires it to be running after commit.
        boolean clockCheck = Boolean.getBoolean("stellarascent.hugeClientShipOnly")
                && p.tick() == 1000 && active != null && active.session().equals(p.session());
        if (clockCheck) {
            SubLevelContainer.getContainer(Minecraft.getInstance().level).getInterpolation()
                    .receiveInfo(50, p.tick(), true);
        }
        if ((active != null && active.session().equals(p.session()))
                || WirelessCameraClient.watches(p.session())
                || CameraMonitorClient.watches(p.session())) {
            commit(p.session());
        }
        if (clockCheck) {
            if (SubLevelContainer.getContainer(Minecraft.getInstance().level).getInterpolation().isStopped()) {
                throw new IllegalStateException("Tracked ship sample did not restart the native clock");
            }
            StellarAscent.LOGGER.info(
                    "HUGE SHIP CLOCK RECOVERY PASSED: tracked passenger snapshot restarted the native clock");
        }
        if (Boolean.getBoolean("stellarascent.hugeClientShipOnly") && (p.rebase() || p.tick() % 200 == 0)) {
            StellarAscent.LOGGER.info(
                    "HUGE CLIENT SHIP PACKET: tick={} rebase={} packetFrame={} activeFrame={} pose={} queued={}",
                    p.tick(), p.rebase(), p.session(), active == null ? null : active.session(),
                    p.pose().position(), queue.size());
        }
    }

    /**
     * For each ship, applies every queued packet up to and including the last one with this
     * session, so earlier packets from other sessions are consumed too. A queue with no such
     * packet, or whose ship has no client sublevel yet, stays queued.
     */
    public static void commit(UUID session) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
        if (container == null) {
            return;
        }

        var it = pending.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var queue = entry.getValue();
            int count = 0, through = 0;
            for (var p : queue) {
                count++;
                if (p.session().equals(session)) through = count;
            }
            if (through == 0) continue;

            SubLevel sub = container.getSubLevel(entry.getKey());
            if (!(sub instanceof ClientSubLevel ship)) continue;
            boolean rebased = false;
            for (int i = 0; i < through; i++) {
                var p = queue.removeFirst();
                var history = (ShipInterpolationReset) ship.getInterpolator();
                // The marked relocation packet wipes interpolation and motion history and snaps
                // both poses; the rider's previous positions are set to the current ones so it is
                // not interpolated across the jump.
                if (Boolean.getBoolean("stellarascent.hugeClientLunar")
                        && p.session().equals(HugeLunarValidation.relocationSession)) {
                    history.stellarAscent$clear();
                    motion.remove(p.ship());
                    ship.logicalPose().set(p.pose());
                    ((Pose3d) ship.lastPose()).set(p.pose());
                    if (mc.player != null && mc.player.getVehicle() != null) {
                        mc.player.getVehicle().positionRider(mc.player);
                        mc.player.xo = mc.player.xOld = mc.player.getX();
                        mc.player.yo = mc.player.yOld = mc.player.getY();
                        mc.player.zo = mc.player.zOld = mc.player.getZ();
                    }
                    HugeLunarValidation.relocationSession = null;
                }
                if (p.rebase()) {
                    var held = SimulatedClient.PHYSICS_STAFF_CLIENT_HANDLER.getDragSession();
                    if (held != null && held.dragSubLevel() == ship) {
                        held.dragOrientation().premul(p.rotation()).normalize();
                    }
                }
                // Only for managed interpolators: spacewalk state, both poses and the rider's two
                // previous-position sets move by the same rotation and translation, so
                // interpolation stays continuous across the rebase.
                if (p.rebase() && history.stellarAscent$managed()) {
                    var t = p.translation();
                    var r = p.rotation();
                    ClientSpacewalk.rebaseReference(p.ship(), t, r);
                    ClientSpacewalk.shiftMomentum(p);
                    ship.logicalPose().set(ShipPoseRebase.transform(ship.logicalPose(), t, r));
                    ((Pose3d) ship.lastPose()).set(ShipPoseRebase.transform(ship.lastPose(), t, r));
                    if (mc.player != null && mc.player.getVehicle() != null
                            && Sable.HELPER.getContaining(mc.player.getVehicle()) == ship) {
                        var old = r.transform(new Vector3d(mc.player.xo, mc.player.yo, mc.player.zo)).add(t);
                        mc.player.xo = old.x;
                        mc.player.yo = old.y;
                        mc.player.zo = old.z;
                        old = r.transform(new Vector3d(mc.player.xOld, mc.player.yOld, mc.player.zOld)).add(t);
                        mc.player.xOld = old.x;
                        mc.player.yOld = old.y;
                        mc.player.zOld = old.z;
                    }
                }
                history.stellarAscent$sample(p);
                motion(p);
                rebased |= p.rebase();
                // A stopped interpolation clock restarts from this packet's tick.
                if (container.getInterpolation().isStopped()) {
                    container.getInterpolation().receiveInfo(50, p.tick(), false);
                }
            }
            // After any rebase the render frame and bounds are refreshed and the rider is
            // re-seated.
            if (rebased) {
                ((HugeShipRenderFrameAccessor) ship).stellarAscent$invalidateRender(-1.0F);
                ship.forceUpdateBounds();
            }
            if (rebased && mc.player != null && mc.player.getVehicle() != null
                    && Sable.HELPER.getContaining(mc.player.getVehicle()) == ship) {
                mc.player.getVehicle().positionRider(mc.player);
            }
            // Removed through the iterator, which is safe during iteration.
            if (queue.isEmpty()) it.remove();
        }
    }

    public static void reset() {
        pending.clear();
        motion.clear();
        sessions.clear();
    }

    private HugeShipFrames() {
    }
}
