// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

public class FreeConstraintHandle {
}
