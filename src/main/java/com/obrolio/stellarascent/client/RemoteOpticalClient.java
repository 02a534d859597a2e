package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.CameraOpticalPacket;
import com.obrolio.stellarascent.physics.CameraSlew;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;

/**
 * Optical control of an open advanced-camera session. Once the viewer takes control (mouse, or the
 * next-target key) the telescope engine aims the camera on this client: its view replaces the
 * camera's reported rotation, and the latest optical command is sent to the server each tick so
 * the camera follows it. Until then the camera keeps the server's aim (plain or surveyor tracked).
 */
final class RemoteOpticalClient {
    private static boolean open;
    private static boolean owned;
    /** The camera's reported aim in the cosmic frame, from the last rendered frame. */
    private static Quaterniond actual;
    /** Last optical command built by the telescope engine, and the last one sent. */
    private static CameraOpticalPacket captured, sent;
    /** Mount-limited aim that replaces the next captured command's orientation. */
    private static Quaterniond manual;
    /** Rock selected for the remote view (kind 2), kept across engine restarts. */
    private static TelescopeRocks.Target rock;
    private static int kind;
    private static final CameraSlew SLEW = new CameraSlew();
    private static long lastSmooth;

    /** A new session starts with the server's aim and no optical command. */
    static void open() {
        reset();
        open = true;
    }

    /** Ends optical control and forgets the session's aim, selection and commands. */
    static void reset() {
        // Clearing owned hands the aim back to the server's tracking.
        open = owned = false;
        actual = manual = null;
        captured = sent = null;
        rock = null;
        kind = 0;
        // lastSmooth of 0 makes the next smooth call reseed the slew from the camera's current
        // aim.
        SLEW.reset(new Quaterniond());
        lastSmooth = 0L;
    }

    /** The viewer's own input takes the camera over from the server's tracking. */
    static void takeControl() {
        // Ignored while no session is open or the camera is not advanced.
        if (open && WirelessCameraClient.advanced()) owned = true;
    }

    static boolean owned() {
        // Rechecked on every call, so control lapses without a reset once the camera stops being
        // advanced.
        return open && owned && WirelessCameraClient.advanced();
    }

    /**
     * Once a tick: sends the latest optical command when it changed. Returns true while optical
     * control drives the camera, so no plain aim packet is sent alongside.
     */
    static boolean tick() {
        if (!owned()) return false;
        // Only a valid command that differs (by equals) from the last one sent goes out; an
        // unchanged one still returns true, so no plain aim packet is sent either.
        if (captured != null && captured.valid() && !captured.equals(sent)) {
            PacketDistributor.sendToServer(captured);
            sent = captured;
        }
        return true;
    }

    /**
     * The rendered rotation of the controlled camera: records the camera's reported aim, and
     * while under optical control returns the telescope engine's rotation; null keeps the normal
     * rotation.
     */
    static Quaterniond view(Vec3 eye, Quaterniond normal, float partial) {
        // Recorded every frame, even without control: conj(cosmicToScene) * normal takes the scene
        // rotation back into the cosmic frame.
        actual = new Quaterniond(ClientUniverse.cosmicToScene(partial)).conjugate().mul(normal).normalize();
        return owned() ? StellarTelescope.remoteCamera(eye, normal, partial) : null;
    }

    /** The camera's reported cosmic aim, or null before the first frame. */
    static Quaterniond actual() {
        // A copy, so callers cannot change the stored aim.
        return actual == null ? null : new Quaterniond(actual);
    }

    /** Records the engine's selection (0 nothing, 1 body, 2 rock, 3 hole). */
    static void select(int kind, long target, long seed) {
        if (kind == 2) {
            TelescopeRocks.Target tracked = StellarTelescope.trackedRock();
            // The rock is taken only when the telescope tracks the same id and seed; on a mismatch
            // the earlier rock stays while kind still becomes 2.
            if (tracked != null && tracked.id() == target && tracked.seed() == seed) rock = tracked;
        } else rock = null;
        RemoteOpticalClient.kind = kind;
    }

    /** The rock the remote view was locked on, so a restarted engine can pick it up again. */
    static TelescopeRocks.Target seed() {
        return open && kind == 2 ? rock : null;
    }

    /**
     * Smooths the engine's aim as the camera mount slews: manual input moves at once, a lock is
     * approached from the camera's current aim and snaps within a fifth of a pixel.
     */
    static Quaterniond smooth(Quaterniond desired, Quaterniond current, double pixel, boolean manualAim) {
        long now = System.nanoTime();
        // Reseeds on manual input or on the first call after a reset: manual input from the
        // desired aim, a lock from the camera's current aim.
        if (manualAim || SLEW.orientation() == null || lastSmooth == 0L) {
            SLEW.reset(manualAim ? desired : current);
            lastSmooth = now;
            if (manualAim) return new Quaterniond(desired);
        }
        // Elapsed time since the last call, e.g. 16,000,000 ns gives 0.016 s.
        double seconds = (now - lastSmooth) / 1.0e9;
        lastSmooth = now;
        // Snap tolerance is a fifth of the pixel angle, e.g. pixel 0.001 gives 0.0002.
        return SLEW.advance(desired, seconds, pixel * 0.2);
    }

    /** The mount limit replaced the aim; the next command carries this orientation. */
    static void manual(Quaterniond aim) {
        // Copied and normalized, so later changes to the caller's quaternion do not reach the
        // command.
        manual = new Quaterniond(aim).normalize();
    }

    /** Stores the engine's optical command for the next tick. */
    static void capture(CameraOpticalPacket packet) {
        if (manual != null) {
            // Every field but the orientation is kept; the manual aim is used once and then
            // cleared.
            packet = new CameraOpticalPacket(packet.system(), packet.kind(), packet.target(), packet.seed(),
                    packet.anchor(), manual, packet.terrain(), packet.zoom(), packet.fov(), packet.aspect());
            manual = null;
        }
        captured = packet;
    }

    /** The optical view a scan should use, or null when the server's aim is in charge. */
    static CameraOpticalPacket scanView() {
        return owned() ? captured : null;
    }

    private RemoteOpticalClient() {}
}
