/*
 * Lets space controls act on a ship only where the pressure at its hull is exactly zero. With the
 * huge-world format enabled the pressure comes from huge-ship physics; otherwise it is Sable's
 * dimension air pressure at the ship's position.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

/** Space controls apply only where the hull has exactly zero local pressure. */
public final class SpaceControlEnvironment {
    public static boolean allows(ServerSubLevel ship) {
        // Removed ships never qualify.
        if (ship.isRemoved()) return false;
        double pressure = HugeWorldFormat.enabled(ship.getLevel())
            ? HugeShipPhysics.pressure(ship)
            : DimensionPhysicsData.getAirPressure(ship.getLevel(), ship.logicalPose().position());
        return allowsPressure(pressure);
    }

    public static boolean allowsPressure(double pressure) {
        return pressure == 0.0;
    }

    private SpaceControlEnvironment() {}
}
