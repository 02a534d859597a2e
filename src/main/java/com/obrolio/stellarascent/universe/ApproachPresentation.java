package com.obrolio.stellarascent.universe;

/** Pure state rule for showing procedural field far bodies before collider geometry is complete. */
public final class ApproachPresentation {
    public static boolean needsPreview(boolean matchingFrame, boolean solidReady, boolean patchReady,
                                       double radius, double distance, double farPlane) {
        // A mismatched frame or missing solid always keeps the preview, whatever the patch state.
        if (!matchingFrame || !solidReady) return true;
        if (!patchReady) return true;
        if (patchReady && radius <= 512.0) return false;
        // Larger bodies keep the preview while the loaded region's far edge nears the far plane.
        double reach = Math.hypot(448.0, Math.sqrt(2.0) * 192.0) + distance;
        // An infinite or NaN far plane keeps the preview on.
        return !Double.isFinite(farPlane) || reach >= farPlane * 0.80;
    }

    private ApproachPresentation() {
    }
}
