package com.obrolio.stellarascent.physics;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class CabinFloorPolicy {
    /** True when the spin load is at least half standard gravity and no weaker than the remaining linear load. */
    public static boolean wallCycle(Vec3 relativeDynamicForce, Vec3 centrifugal) {
        final double spinForce = centrifugal.length();
        final double linearForce = relativeDynamicForce.subtract(centrifugal).length();
        return spinForce >= SpinGravity.standard() * 0.5 && spinForce >= linearForce;
    }

    public static Direction floor(Direction current, Vec3 acceleration) {
        final double dominant = SpinGravity.strongest(acceleration);
        // The floor changes only when the strongest axis reaches 90% of standard gravity.
        return dominant >= SpinGravity.standard() * .9 ? SpinGravity.down(acceleration, current) : current;
    }

    /** Only a supported rider may change floor. */
    public static Direction floor(Direction current, Vec3 acceleration, boolean supported) {
        return supported ? floor(current, acceleration) : current;
    }

    /** Alignment needs support and little speed along the floor normal. */
    public static boolean canAlign(boolean supported, double downwardSpeed) {
        return supported && downwardSpeed <= .1;
    }

    private CabinFloorPolicy() {
    }
}
