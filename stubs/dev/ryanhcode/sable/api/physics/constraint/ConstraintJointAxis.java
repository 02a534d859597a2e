// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

public enum ConstraintJointAxis {
    LINEAR_X, LINEAR_Y, LINEAR_Z, ANGULAR_X, ANGULAR_Y, ANGULAR_Z
}
