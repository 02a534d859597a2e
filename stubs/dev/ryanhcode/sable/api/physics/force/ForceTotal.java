// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.force.ForceTotal: only what this project calls.
package dev.ryanhcode.sable.api.physics.force;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A sum of impulses in body-local axes: a linear part and a torque about the centre of mass. */
public class ForceTotal {
    private final Vector3d localForce = new Vector3d();
    private final Vector3d localTorque = new Vector3d();

    public Vector3d getLocalForce() { return localForce; }
    public Vector3d getLocalTorque() { return localTorque; }
    public void applyLinearImpulse(Vector3dc impulse) { localForce.add(impulse); }
    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular) { localForce.add(linear); localTorque.add(angular); }
    /** An impulse at a local point: its linear part, and (point - centre of mass) x impulse as torque. */
    public void applyImpulseAtPoint(MassData mass, Vector3dc point, Vector3dc impulse) {
        localForce.add(impulse);
        localTorque.add(new Vector3d(point).sub(mass.getCenterOfMass()).cross(impulse));
    }
    public void applyImpulseAtPoint(ServerSubLevel body, Vector3dc point, Vector3dc impulse) { applyImpulseAtPoint(body.getMassTracker(), point, impulse); }
    public void reset() { localForce.zero(); localTorque.zero(); }
}
