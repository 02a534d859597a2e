// Plain stand-in for the host mod dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline: only what this project calls.
package dev.ryanhcode.sable.physics.impl.rapier;

public class RapierPhysicsPipeline {
}
