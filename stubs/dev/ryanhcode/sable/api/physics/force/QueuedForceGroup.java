// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.force.QueuedForceGroup: only what this project calls.
package dev.ryanhcode.sable.api.physics.force;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import org.joml.Vector3dc;

import java.util.function.Supplier;

/** The forces of one group queued on a body for the next physics step. */
public class QueuedForceGroup {
    private final ForceTotal forceTotal = new ForceTotal();
    private final Supplier<MassData> mass;

    public QueuedForceGroup(Supplier<MassData> mass) { this.mass = mass; }

    /** Queues a body-local impulse at a body-local point. */
    public void applyAndRecordPointForce(Vector3dc point, Vector3dc impulse) { forceTotal.applyImpulseAtPoint(mass.get(), point, impulse); }

    public ForceTotal getForceTotal() { return forceTotal; }
    public void reset() { forceTotal.reset(); }
}
