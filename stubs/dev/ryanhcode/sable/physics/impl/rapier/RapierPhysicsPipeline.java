// Plain stand-in for the host mod dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline: only what this project calls.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;

public class RapierPhysicsPipeline extends PhysicsPipeline {
}
