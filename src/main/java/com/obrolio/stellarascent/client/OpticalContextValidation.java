/*
 * Verifies that the passive wireless camera leaves the telescope alone. It requires a precise
 * telescope view, snapshots seed, target, zoom and forward vector, then enters passive rendering.
 * While rendering, the telescope must report inactive and camera() must return null for 20 varied
 * poses. Rendering is then exited in reverse order, even on failure, and the snapshot must match
 * exactly.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;

/** Checks that a remote feed uses an isolated camera and cannot retarget the local scope. */
final class OpticalContextValidation {
    static void check() {
        if (!StellarTelescope.precise()) throw new IllegalStateException("No primary optical view to test");
        Vector3d before = StellarTelescope.cosmicForward();
        double zoom = StellarTelescope.zoom();
        long seed = StellarTelescope.rockSeed();
        int body = StellarTelescope.target();
        // Passive mode and rendering are entered here and unwound in reverse order in the finally
        // block. A thrown check therefore cannot leave the client stuck in passive rendering.
        WirelessCameraClient.beginPassive(null);
        WirelessCameraClient.rendering(true);
        try {
            if (StellarTelescope.active() || StellarTelescope.precise() || StellarTelescope.magnifying())
                throw new IllegalStateException("Primary scope leaked into secondary camera");
            // Poses vary position over large distances and rotation around X. Any non-null result
            // means the secondary camera took the telescope's attitude.
            for (int i = 0; i < 20; i++)
                if (StellarTelescope.camera(new Vec3(i * 1.0e9, -i * 3.0e8, 1.0e8),
                        new Quaternionf().rotationXYZ(i * .23f, .7f, -1.2f), .5f) != null) {
                    throw new IllegalStateException("Secondary camera acquired player's optical attitude");
                }
        } finally {
            WirelessCameraClient.rendering(false);
            WirelessCameraClient.endPassive();
        }
        // Zoom and the forward vector are compared exactly, so even a tiny drift fails.
        if (!StellarTelescope.precise() || StellarTelescope.rockSeed() != seed
                || StellarTelescope.target() != body || StellarTelescope.zoom() != zoom
                || !before.equals(StellarTelescope.cosmicForward())) {
            throw new IllegalStateException("Secondary camera altered telescope lock or aim");
        }
        StellarAscent.LOGGER.info(
                "OPTICAL CONTEXT ISOLATION PASSED: 20 remote camera poses preserve target, aim and zoom; rock={} body={}",
                seed, body);
    }
}
