// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public class GenericConstraintHandle extends PhysicsConstraintHandle {
    private final GenericConstraintConfiguration configuration;
    private boolean contactsEnabled = true;

    public GenericConstraintHandle(PhysicsPipeline pipeline, ServerSubLevel first, ServerSubLevel second, GenericConstraintConfiguration configuration) {
        super(pipeline, first, second);
        this.configuration = configuration;
    }

    public void setContactsEnabled(boolean enabled) { this.contactsEnabled = enabled; }
}
