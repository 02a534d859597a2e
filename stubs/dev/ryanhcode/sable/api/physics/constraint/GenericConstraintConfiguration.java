// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

public class GenericConstraintConfiguration {
}
