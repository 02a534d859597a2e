/*
 * Reverses the current thread's face transform for shading: shadeDirection finds the direction
 * that FaceTransforms maps onto the given one, or returns the input unchanged when FACE is unset
 * or nothing matches.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.FaceTransforms;
import com.obrolio.stellarascent.world.PhysicalCube;

import net.minecraft.core.Direction;

public final class PlanetModelLighting {
    public static final ThreadLocal<PhysicalCube.Face> FACE = new ThreadLocal<>();

    public static Direction shadeDirection(Direction physical) {
        PhysicalCube.Face face = FACE.get();
        if (face == null) return physical;
        for (Direction source : Direction.values()) {
            if (FaceTransforms.map(face, source) == physical) return source;
        }
        return physical;
    }

    private PlanetModelLighting() {}
}
