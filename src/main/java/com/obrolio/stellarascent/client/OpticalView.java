package com.obrolio.stellarascent.client;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3d;
import org.joml.Matrix3fc;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3dc;

/** Model-view matrices for terrain drawn under the current view, telescope optics included. */
final class OpticalView {
    /**
     * The view (the telescope's precise rotation when one drives the camera, else the event's
     * model-view), moved to the eye-relative origin and then through the basis whose columns are
     * one-unit steps of the mesh axes. Built in double precision and narrowed at the end.
     */
    static Matrix4f model(RenderLevelStageEvent event, Vector3dc origin, Matrix3fc basis) {
        // JOML post-multiplies, so a mesh vertex is first taken through the basis, then offset by
        // origin, then viewed; the float matrix is made only once all three are composed.
        return new Matrix4f(StellarTelescope.view(event).translate(origin).mul(new Matrix4d(new Matrix3d(basis))));
    }

    private OpticalView() {}
}
