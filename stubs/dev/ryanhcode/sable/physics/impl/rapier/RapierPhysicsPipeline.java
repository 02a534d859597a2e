// Plain stand-in for the host mod dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline: only what this project calls.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RapierPhysicsPipeline extends PhysicsPipeline {
    /** Its linear part, and (point - centre of mass) x impulse as the angular part. */
    @Override
    public void applyImpulse(PhysicsPipelineBody body, Vector3dc point, Vector3dc impulse) {
        Vector3dc centre = ((ServerSubLevel) body).getMassTracker().getCenterOfMass();
        applyLinearAndAngularImpulse(body, impulse, new Vector3d(point).sub(centre).cross(impulse), true);
    }

    /** The world velocities change by R * J / m and R * I^-1 * L; bodies here never sleep, so wake changes nothing. */
    @Override
    public void applyLinearAndAngularImpulse(PhysicsPipelineBody body, Vector3dc linear, Vector3dc angular, boolean wake) {
        ServerSubLevel sub = (ServerSubLevel) body;
        sub.latestLinearVelocity.add(sub.logicalPose().transformNormal(new Vector3d(linear).mul(sub.getMassTracker().getInverseMass())));
        Vector3d spin = new Matrix3d(sub.getMassTracker().getInverseInertiaTensor()).transform(new Vector3d(angular));
        sub.latestAngularVelocity.add(sub.logicalPose().transformNormal(spin));
    }
}
