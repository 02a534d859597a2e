// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterPlumeResolver: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

/** Whether and how hard a thruster's plume shows. */
public class ThrusterPlumeResolver {
    /** A plume: shown while the thruster is visibly active, at its effective throttle. */
    public record Plume(boolean active, float strength) {}

    public static Plume resolve(AbstractThrusterBlockEntity thruster) {
        return new Plume(isActive(thruster), thruster.getEffectiveThrottle());
    }
    /** Whether the thruster's plume shows: while it is visibly active. */
    public static boolean isActive(AbstractThrusterBlockEntity thruster) { return thruster.isVisuallyActive(); }
}
