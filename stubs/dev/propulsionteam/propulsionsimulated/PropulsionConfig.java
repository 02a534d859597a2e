// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.PropulsionConfig: only what this project calls.
package dev.propulsionteam.propulsionsimulated;

import java.util.function.Supplier;

/** Propulsion's settings, at their defaults. */
public class PropulsionConfig {
    /** Thrust units that make one kilonewton. */
    public static final Supplier<Double> THRUST_UNITS_PER_KN = () -> 1000.0;

    public static double getThrustUnitsPerKnOrDefault() { return THRUST_UNITS_PER_KN.get(); }
    /** Whether thruster plumes are drawn with the plume shader rather than as particles. */
    public static final Supplier<Boolean> SHADER_PLUMES = () -> false;

    public static boolean useShaderPlumes() { return SHADER_PLUMES.get(); }
}
