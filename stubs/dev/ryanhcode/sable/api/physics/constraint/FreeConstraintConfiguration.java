// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

public class FreeConstraintConfiguration {
}
