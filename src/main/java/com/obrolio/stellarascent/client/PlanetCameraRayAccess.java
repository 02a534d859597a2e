/*
 * Accessor for a camera's pick ray, and a way to set its orientation.
 */
package com.obrolio.stellarascent.client;

import org.joml.Quaternionf;

public interface PlanetCameraRayAccess {
    PlanetPickRay stellarAscent$pickRay();
    void stellarAscent$orientation(Quaternionf orientation);
}
