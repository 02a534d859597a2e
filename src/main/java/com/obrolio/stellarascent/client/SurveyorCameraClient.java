/*
 * Keeps a per-camera client cache of asteroid tracking packets and turns the one for the camera
 * being viewed into a render orientation. Packets pass through ownership and interrupt checks in
 * receive, or straight in through feed, then into accept. Each State records a starting
 * orientation and blends to the packet's offset over 100 ms. rotation() predicts where the target
 * has moved and caches the result in local and relative. orient() and trackedRock() read those
 * cached values, so they only give results after rotation() has run for the current track.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.CameraAimPacket;
import com.obrolio.stellarascent.network.CameraTrackingPacket;
import com.obrolio.stellarascent.physics.SurveyorCameraAim;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;

/**
 * Client cache and orientation source for Surveyor asteroid camera views. Rotation blends from the
 * previous orientation to the tracked offset and aims at the predicted relative position.
 */
public final class SurveyorCameraClient {
    /**
     * Holds one camera's blend start (from), its last computed view (local), that view composed
     * with a body rotation (scene), the latest packet, and the predicted relative position.
     */
    private static final class State {
        Quaterniond from = new Quaterniond(), local, scene;
        CameraTrackingPacket track;
        TelescopeRocks.Target lastRock;
        Vector3d relative;
        long received;
        final CameraSampleOrder order = new CameraSampleOrder();

        /**
         * The blend lasts 0.1 s of wall time. For example, 50 ms after receipt t = 0.5, which
         * gives the halfway slerp from the start orientation to the packet offset. From 100 ms on,
         * t stays at 1 and the packet offset is used as it is.
         */
        Quaterniond offset(long now) {
            double t = Math.clamp((now - received) * 1.0E-9 / 0.1, 0, 1);
            return new Quaterniond(from).slerp(track.offset(), t).normalize();
        }

        boolean accept(CameraTrackingPacket p) {
            // A sample tick that CameraSampleOrder rejects is dropped with no change to the state.
            if (!order.accept(p.sampleTick())) return false;
            long now = System.nanoTime();
            boolean same = track != null && track.identity().equals(p.identity());
            // An inactive packet clears the prediction and the cached orientations, so view()
            // stops returning this camera and trackedRock() finds no relative position.
            if (!p.active()) {
                track = p;
                relative = null;
                scene = local = null;
                lastRock = null;
                received = now;
                return true;
            }
            Quaterniond origin;
            // The first packet, or a new target with no view computed yet, starts at the packet
            // offset so that nothing is blended. A refresh of the same target starts from the
            // current blended value, so the motion continues without a jump.
            if (track == null) origin = new Quaterniond(p.offset());
            else if (same) origin = offset(now);
            else if (local == null) origin = new Quaterniond(p.offset());
            else {
                // A new target starts from local times the inverse of the new aim rotation. At t =
                // 0, offset(now) times rotation(relative) then equals the old local, so the view
                // turns smoothly from the old rock to the new one.
                origin = new Quaterniond(local).mul(SurveyorCameraAim.rotation(
                        new Vector3d(p.relative().x, p.relative().y, p.relative().z)).conjugate());
            }
            track = p;
            from = origin;
            received = now;
            return true;
        }

        Quaternionf rotation() {
            Vec3 d = track.relative(), v = track.velocity();
            // Extrapolates the packet's relative position by its velocity over the seconds since
            // receipt.
            relative = SurveyorCameraAim.predict(new Vector3d(d.x, d.y, d.z), new Vector3d(v.x, v.y, v.z),
                    (System.nanoTime() - received) * 1.0E-9);
            local = offset(System.nanoTime()).mul(SurveyorCameraAim.rotation(relative)).normalize();
            return new Quaternionf(local);
        }
    }

    /**
     * The map keeps insertion order, so the trim in accept evicts the camera that was inserted
     * earliest. A refresh does not move an existing key.
     */
    private static final Map<UUID, State> states = new LinkedHashMap<>();
    /**
     * Camera the player revoked locally. Active packets for it are ignored until an inactive
     * packet is accepted.
     */
    private static UUID interrupted;

    private static State view() {
        if (states.isEmpty()) return null;
        // Looks up the camera currently being viewed, which can differ from the owned cameraId
        // used by tracking(), name() and cachedRock().
        State s = states.get(WirelessCameraClient.viewCameraId());
        return s != null && s.track != null && s.track.active() ? s : null;
    }

    public static void receive(CameraTrackingPacket p) {
        if (!WirelessCameraClient.owns(p.camera())) return;
        // Late active packets must not revive a camera the player has interrupted.
        if (p.active() && p.camera().equals(interrupted)) return;
        if (accept(p)) {
            // The server's inactive reply ends the interruption. Active packets move the zoom to
            // the packet's value unless the player has overridden it.
            if (!p.active()) interrupted = null;
            else if (!RemoteCameraTools.zoomOverridden()) RemoteCameraTools.follow(p.zoom());
        }
    }

    /**
     * Applies a packet without the ownership and interrupt checks of receive. A null packet is
     * ignored.
     */
    static void feed(CameraTrackingPacket p) {
        if (p != null) accept(p);
    }

    private static boolean accept(CameraTrackingPacket p) {
        State old = states.get(p.camera());
        // The same packet instance, compared by reference, is not applied twice. That keeps the
        // blend from restarting.
        if (old != null && old.track == p) return false;
        boolean accepted = states.computeIfAbsent(p.camera(), k -> new State()).accept(p);
        while (states.size() > 64) states.remove(states.keySet().iterator().next());
        return accepted;
    }

    public static boolean tracking() {
        State s = states.get(WirelessCameraClient.cameraId());
        return WirelessCameraClient.advanced() && s != null && s.track != null && s.track.active() &&
                !WirelessCameraClient.cameraId().equals(interrupted);
    }

    public static String name() {
        State s = states.get(WirelessCameraClient.cameraId());
        return s == null ? "" : s.track.name();
    }
    static long seed() {
        State s = view();
        return s == null ? 0 : s.track.seed();
    }
    static long rockId() { State s = view(); return s == null ? 0 : s.track.rockId(); }

    /** Precise client-local geometry is visible only while rendering the scope outside a portal. */
    static boolean precise() {
        return WirelessCameraClient.renderScope() && PortalViewClient.renderingPortal() == null &&
                view() instanceof State s && s.scene != null;
    }
    static Quaterniond sceneRotation() {
        State s = view();
        return s == null ? null : s.scene;
    }
    static void orient(Quaterniondc body) {
        State s = view();
        if (s != null && s.local != null) s.scene = new Quaterniond(body).mul(s.local).normalize();
    }

    public static Quaternionf rotation() {
        State s = view();
        return s == null ? null : s.rotation();
    }

    static TelescopeRocks.Target trackedRock() {
        State s = view();
        // precise() already requires view() to be non-null. relative is only set once rotation()
        // has run.
        if (!precise() || s.track.radius() <= 0 || s.relative == null) return null;
        float delta = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Carries the cached relative vector through the view body rotation, then through the
        // inverse of the cosmic-to-scene rotation, and offsets it from the render eye to get the
        // rock's position in the scene.
        Vector3d direct = WirelessCameraClient.viewBodyRotation(delta).transform(new Vector3d(s.relative));
        direct = ClientUniverse.cosmicToScene(delta).conjugate().transform(direct);
        Vec3 eye = ClientUniverse.renderObserver(WirelessCameraClient.position(delta), delta);
        return s.lastRock = new TelescopeRocks.Target(s.track.rockId(), s.track.seed(), s.track.radius(),
                eye.add(direct.x, direct.y, direct.z), s.track.color());
    }

    /** Last pinned asteroid from this owned camera. */
    static TelescopeRocks.Target cachedRock() {
        State s = states.get(WirelessCameraClient.cameraId());
        return s == null ? null : s.lastRock;
    }

    /** Locally revoke this owned camera and notify the server. */
    public static void interrupt() {
        // Does nothing unless the owned camera is currently tracking.
        if (!tracking()) return;
        interrupted = WirelessCameraClient.cameraId();
        states.remove(WirelessCameraClient.cameraId());
        Minecraft mc = Minecraft.getInstance();
        // Sends zero aim angles along with the current zoom, FOV and aspect ratio. Math.max(1,
        // height) avoids dividing by zero when the window height is 0.
        PacketDistributor.sendToServer(new CameraAimPacket(0, 0, RemoteCameraTools.zoom(),
                mc.options.fov().get(), (float) mc.getWindow().getWidth() / Math.max(1, mc.getWindow().getHeight())));
    }

    public static void reset() { states.clear(); interrupted = null; }

    private SurveyorCameraClient() {
    }
}
