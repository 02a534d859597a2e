// Plain stand-in for Mojang's com.mojang.math.Transformation: only what this project calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A placement made of a translation, a rotation, a scale and a second rotation. */
public final class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation != null ? translation : new Vector3f();
        this.leftRotation = leftRotation != null ? leftRotation : new Quaternionf();
        this.scale = scale != null ? scale : new Vector3f(1.0F, 1.0F, 1.0F);
        this.rightRotation = rightRotation != null ? rightRotation : new Quaternionf();
    }

    public Vector3f getScale() { return new Vector3f(scale); }
}
