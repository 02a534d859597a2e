/*
 * Declares one operation that resets vehicle state for the given boat entity.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.world.entity.Entity;

public interface BoatConnectionFrame {
    void stellarAscent$resetVehicle(Entity boat);
}
