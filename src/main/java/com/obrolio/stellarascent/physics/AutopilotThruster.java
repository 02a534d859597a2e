/*
 * Exposes a thruster's capacity and rated value as doubles.
 */
package com.obrolio.stellarascent.physics;

public interface AutopilotThruster {
    double stellar$capacity();

    double stellar$rated();
}
