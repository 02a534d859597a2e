/*
 * Tests whether a sphere, given relative to the camera, may lie inside the view frustum, erring
 * toward visible. The view matrix and the projection slopes are worked out once per render event
 * and reused for every later call with that same event.
 */
package com.obrolio.stellarascent.client;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4d;
import org.joml.Vector3d;

final class TerrainVisibility {
    private static RenderLevelStageEvent preparedEvent;
    private static Matrix4d view;
    private static double tx, ty, rx, ry;

    static boolean visible(RenderLevelStageEvent e, Vector3d relative, double radius) {
        if (preparedEvent != e) {
            view = StellarTelescope.view(e);
            // m00 is 1/(aspect·tan(fov/2)), so tx is the frustum's horizontal half-width per unit
            // of depth, and ty its vertical one.
            tx = 1F / Math.abs(e.getProjectionMatrix().m00());
            ty = 1F / Math.abs(e.getProjectionMatrix().m11());
            // A side plane slopes by tx, so a sphere's reach across it grows by sqrt(1 + tx²)
            // times its radius.
            rx = Math.sqrt(1D + tx*tx);
            ry = Math.sqrt(1D + ty*ty);
            preparedEvent = e;
        }
        double x = view.m00()*relative.x + view.m10()*relative.y + view.m20()*relative.z + view.m30();
        double y = view.m01()*relative.x + view.m11()*relative.y + view.m21()*relative.z + view.m31();
        double z = -(view.m02()*relative.x + view.m12()*relative.y + view.m22()*relative.z + view.m32());
        // Rejects spheres lying wholly behind a plane 0.05 in front of the camera.
        if (z + radius < .05D) return false;
        return Math.abs(x) <= z*tx + radius*rx && Math.abs(y) <= z*ty + radius*ry;
    }

    private TerrainVisibility() {}
}
