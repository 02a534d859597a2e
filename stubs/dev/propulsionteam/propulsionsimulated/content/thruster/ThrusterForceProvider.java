// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterForceProvider: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ThrusterForceProvider {
    /** The impulse of one step and the plot point it acts at (the nozzle). */
    public record ForceSample(Vector3dc impulseLocal, Vector3dc pointLocal) {}

    /** Thrust times the step along the thrust direction, in thrust units, at the nozzle. */
    public static ForceSample createSample(AbstractThrusterBlockEntity thruster, double seconds) {
        Vector3d d = thruster.getThrustDirectionLocal();
        Vec3 p = thruster.getParticleDebugNozzlePositionLocal();
        double magnitude = thruster.getCurrentThrust() * seconds;
        return new ForceSample(new Vector3d(d.x, d.y, d.z).mul(magnitude), new Vector3d(p.x, p.y, p.z));
    }
}
