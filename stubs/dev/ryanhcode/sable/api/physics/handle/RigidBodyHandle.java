// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reads and changes the motion of one body. Velocities are world-space and kept on the body; impulses
 * change them through the body's mass and inertia.
 */
public class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) { this.body = body; }

    public static RigidBodyHandle of(ServerSubLevel body) { return body == null ? null : new RigidBodyHandle(body); }

    public boolean isValid() { return !body.isRemoved(); }
    public Vector3d getLinearVelocity(Vector3d dest) { return dest.set(body.latestLinearVelocity); }
    public Vector3d getAngularVelocity(Vector3d dest) { return dest.set(body.latestAngularVelocity); }
    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        body.latestLinearVelocity.add(linear); body.latestAngularVelocity.add(angular);
    }
    /** A world-space impulse at a world-space point. */
    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) {
        double inverseMass = body.getMassTracker().getInverseMass();
        body.latestLinearVelocity.fma(inverseMass, impulse);
        Vector3d centre = body.logicalPose().transformPosition(new Vector3d(body.getMassTracker().getCenterOfMass()));
        applyAngularImpulse(new Vector3d(point).sub(centre).cross(impulse));
    }
    public void applyImpulseAtPoint(Vec3 point, Vec3 impulse) {
        applyImpulseAtPoint(new Vector3d(point.x, point.y, point.z), new Vector3d(impulse.x, impulse.y, impulse.z));
    }
    /** World-space linear and angular impulses; wake is whether a sleeping body wakes, and bodies here never sleep. */
    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular, boolean wake) {
        body.latestLinearVelocity.fma(body.getMassTracker().getInverseMass(), linear);
        applyAngularImpulse(new Vector3d(angular));
    }
    /** Applies a total of body-local impulses, then clears it. */
    public void applyForcesAndReset(ForceTotal total) {
        Vector3d linear = body.logicalPose().transformNormal(new Vector3d(total.getLocalForce()));
        body.latestLinearVelocity.fma(body.getMassTracker().getInverseMass(), linear);
        applyAngularImpulse(body.logicalPose().transformNormal(new Vector3d(total.getLocalTorque())));
        total.reset();
    }
    public void teleport(Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation);
    }

    /** Angular velocity change = R * I^-1 * R^T * world torque impulse. */
    private void applyAngularImpulse(Vector3d worldTorque) {
        Matrix3d inverse = new Matrix3d(body.getMassTracker().getInverseInertiaTensor());
        Vector3d local = body.logicalPose().transformNormalInverse(worldTorque);
        body.latestAngularVelocity.add(body.logicalPose().transformNormal(inverse.transform(local)));
    }
}
