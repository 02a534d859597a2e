// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.SimulatedThrustAdapter: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import dev.ryanhcode.sable.api.physics.force.ForceGroups;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3d;

/** Hands thruster impulses to the ship's propulsion force group. */
public class SimulatedThrustAdapter {
    public static void applyImpulseAtPoint(ServerSubLevel ship, Vector3d point, Vector3d impulse) {
        ship.getOrCreateQueuedForceGroup(ForceGroups.REGISTRY.get(ResourceLocation.fromNamespaceAndPath("sable", "propulsion")))
                .applyAndRecordPointForce(point, impulse);
    }
}
