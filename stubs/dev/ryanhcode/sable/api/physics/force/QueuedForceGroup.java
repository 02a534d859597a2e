// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.force.QueuedForceGroup: only what this project calls.
package dev.ryanhcode.sable.api.physics.force;

/** The forces of one group queued on a body for the next physics step. */
public class QueuedForceGroup {
    private final ForceTotal forceTotal = new ForceTotal();

    public ForceTotal getForceTotal() { return forceTotal; }
    public void reset() { forceTotal.reset(); }
}
