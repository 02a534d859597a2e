package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

public final class EjectaKinematics {
    private EjectaKinematics() {}

    public record Motion(double speed, Vec3 recoil) {}

    /// Finds the debris speed that carries the given kinetic energy, with the remnant receiving
    /// the equal and opposite momentum. Speed is zero when the weighted directions give no motion.
    public static Motion solve(Vec3[] directions, double[] weights, double debrisMass,
                               double remnantMass, double energy) {
        // The mean is the weighted direction sum, which fixes the debris momentum that the remnant
        // must balance.
        Vec3 mean = Vec3.ZERO;
        double square = 0.0;
        for (int i = 0; i < directions.length; i++) {
            mean = mean.add(directions[i].scale(weights[i]));
            square += weights[i] * directions[i].lengthSqr();
        }
        double denominator = debrisMass * square;
        if (remnantMass > 0.0) {
            // This term adds the remnant's recoil energy, so the debris and the remnant together
            // carry the given energy.
            denominator += debrisMass * debrisMass / remnantMass * mean.lengthSqr();
        }
        // Negative energy is treated as zero.
        double speed = denominator > 0.0 ? Math.sqrt(2.0 * Math.max(0.0, energy) / denominator) : 0.0;
        return new Motion(speed, remnantMass > 0.0
                ? mean.scale(-speed * debrisMass / remnantMass) : Vec3.ZERO);
    }

    /// Escape speed at the given distance from the given mass.
    public static double escapeSpeed(double mass, double distance) {
        // The floor on distance avoids dividing by zero at the center.
        return Math.sqrt(4.115679156435169e-10 * mass / Math.max(distance, 1.0e-30));
    }
}
