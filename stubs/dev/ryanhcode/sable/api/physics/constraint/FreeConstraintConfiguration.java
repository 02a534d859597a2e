// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration: only what this project calls.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/** A joint at a local point of each body that leaves every axis free. */
public record FreeConstraintConfiguration(Vector3dc firstPoint, Vector3dc secondPoint, Quaterniondc frame) {
}
