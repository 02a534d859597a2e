// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.PhysicsPipeline: only what this project calls.
package dev.ryanhcode.sable.api.physics;

public class PhysicsPipeline {
}
