/*
 * Exposes a single velocity value through a prefixed accessor.
 */
package com.obrolio.stellarascent.physics;

public interface VelocityReadout {
    double stellarAscent$velocity();
}
