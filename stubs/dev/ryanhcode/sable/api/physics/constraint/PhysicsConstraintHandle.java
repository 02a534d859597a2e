// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

public class PhysicsConstraintHandle {
}
