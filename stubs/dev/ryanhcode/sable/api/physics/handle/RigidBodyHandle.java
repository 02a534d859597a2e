// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Reads and changes the motion of one body. Velocities are world-space and kept on the body;
 * impulses are in the body's local frame and go through its level's physics pipeline.
 */
public class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) { this.body = body; }

    public static RigidBodyHandle of(ServerSubLevel body) { return body == null ? null : new RigidBodyHandle(body); }

    private PhysicsPipeline pipeline() { return SubLevelPhysicsSystem.require(body.getLevel()).getPipeline(); }

    public boolean isValid() { return !body.isRemoved(); }
    public Vector3d getLinearVelocity(Vector3d dest) { return dest.set(body.latestLinearVelocity); }
    public Vector3d getAngularVelocity(Vector3d dest) { return dest.set(body.latestAngularVelocity); }
    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        body.latestLinearVelocity.add(linear); body.latestAngularVelocity.add(angular);
    }
    /** An impulse at a point, both local to the body (its plot). */
    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) { pipeline().applyImpulse(body, point, impulse); }
    public void applyImpulseAtPoint(Vec3 point, Vec3 impulse) {
        applyImpulseAtPoint(new Vector3d(point.x, point.y, point.z), new Vector3d(impulse.x, impulse.y, impulse.z));
    }
    /** Body-local linear and angular impulses; wake is whether a sleeping body wakes. */
    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular, boolean wake) {
        pipeline().applyLinearAndAngularImpulse(body, linear, angular, wake);
    }
    /** Applies a total of body-local impulses, then clears it. */
    public void applyForcesAndReset(ForceTotal total) {
        applyLinearAndAngularImpulse(total.getLocalForce(), total.getLocalTorque(), true);
        total.reset();
    }
    public void teleport(Vector3dc position, Quaterniondc orientation) {
        body.logicalPose().position().set(position);
        body.logicalPose().orientation().set(orientation);
    }
}
