// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.PhysicsPipelineBody: only what this project calls.
package dev.ryanhcode.sable.api.physics;

/** Something the physics pipeline moves as one rigid body. */
public interface PhysicsPipelineBody {
}
