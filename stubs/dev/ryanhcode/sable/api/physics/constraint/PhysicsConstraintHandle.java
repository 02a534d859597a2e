// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

/** A joint between two bodies (the first may be null for the world), valid until removed. */
public abstract class PhysicsConstraintHandle {
    private final PhysicsPipeline pipeline;
    private final ServerSubLevel first, second;

    protected PhysicsConstraintHandle(PhysicsPipeline pipeline, ServerSubLevel first, ServerSubLevel second) {
        this.pipeline = pipeline; this.first = first; this.second = second;
    }

    public boolean isValid() {
        return pipeline.hasConstraint(this) && (first == null || !first.isRemoved()) && (second == null || !second.isRemoved());
    }
    public ServerSubLevel getFirst() { return first; }
    public ServerSubLevel getSecond() { return second; }
    public void remove() { pipeline.removeConstraint(this); }
}
