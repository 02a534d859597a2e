// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public class FreeConstraintHandle extends PhysicsConstraintHandle {
    private final FreeConstraintConfiguration configuration;

    public FreeConstraintHandle(PhysicsPipeline pipeline, ServerSubLevel first, ServerSubLevel second, FreeConstraintConfiguration configuration) {
        super(pipeline, first, second);
        this.configuration = configuration;
    }
}
