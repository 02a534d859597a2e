/*
 * Holds a craft in place by returning a demanded acceleration that damps velocity, cancels
 * external acceleration, and pulls back to an anchor captured once the craft is nearly stopped.
 */
package com.obrolio.stellarascent.physics;

import java.util.function.UnaryOperator;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class StationKeeping {
    private Vector3d anchor;
    private Vector3d last;

    public void rebase(UnaryOperator<Vector3d> transform) {
        if (anchor != null) anchor = transform.apply(anchor);
        if (last != null) last = transform.apply(last);
    }

    public Vector3d demand(Vector3dc position, Vector3dc velocity,
                           Vector3dc acceleration, int signal) {
        // A jump of over 4096 between calls is treated as a discontinuity, and the anchor is
        // dropped.
        if (last != null && last.distance(position) > 4096.0)
            anchor = null;
        last = new Vector3d(position);

        // Only capture an anchor once effectively stopped.
        if (anchor == null && velocity.length() < 0.4)
            anchor = new Vector3d(position);

        // Gain runs from 0.35 at signal 0 to 1.5 at signal 15.
        double gain = 0.35 + 1.15 * Math.clamp(signal, 0, 15) / 15.0;
        Vector3d result = new Vector3d(velocity).mul(-gain).sub(acceleration);

        if (anchor != null) {
            // The pull is 0.3 per block of drift, capped at length 2.
            Vector3d correction = new Vector3d(anchor).sub(position).mul(0.3);
            if (correction.length() > 2.0)
                correction.normalize(2.0);
            result.add(correction);
        }
        return result.isFinite() ? result : new Vector3d();
    }
}
