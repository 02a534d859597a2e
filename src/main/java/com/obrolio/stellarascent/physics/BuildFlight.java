/*
 * Build flight requires creative mode plus both space-flight and build-flight flags. direction
 * turns view-relative inputs into a unit world vector.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.SpaceData;

import net.minecraft.server.level.ServerPlayer;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class BuildFlight {
    public static final double DEFAULT_SPEED = 8;
    public static final double MAX_SPEED = 640;

    public static boolean enabled(ServerPlayer player) {
        final var data = SpaceData.load(player);
        return player.isCreative() && data.spaceFlyEnabled && data.buildFlight;
    }

    public static Vector3d direction(Quaterniondc view, double forward, double right, double vertical) {
        // Forward maps to -Z in view space, and vertical is added along world Y after rotation.
        // With an identity view, forward 1 and vertical 1 give (0,1,-1)/√2, and inputs that cancel
        // give zero.
        final Vector3d direction = view.transform(new Vector3d(right, 0, -forward)).add(0, vertical, 0);
        final double length = direction.length();
        return length > 1e-10 ? direction.div(length) : direction.zero();
    }

    private BuildFlight() {
    }
}
