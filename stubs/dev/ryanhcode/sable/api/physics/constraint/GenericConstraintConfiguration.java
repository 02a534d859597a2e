// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

import java.util.Set;

/** A joint at a local point of each body, with a local frame each, locking the listed axes. */
public record GenericConstraintConfiguration(Vector3dc firstPoint, Vector3dc secondPoint, Quaterniondc firstFrame,
                                             Quaterniondc secondFrame, Set<ConstraintJointAxis> lockedAxes) {
}
