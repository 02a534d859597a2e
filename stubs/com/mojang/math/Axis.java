// Plain stand-in for Mojang's com.mojang.math.Axis: only what this project calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis giving quaternions for angles about it. */
@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationX(radians);
    Axis YP = radians -> new Quaternionf().rotationY(radians);
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);


    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation(degrees * ((float) Math.PI / 180.0F)); }
}
