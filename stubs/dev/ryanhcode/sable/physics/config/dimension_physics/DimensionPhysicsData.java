// Plain stand-in for the host mod dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData: only what this project calls.
package dev.ryanhcode.sable.physics.config.dimension_physics;

public class DimensionPhysicsData {
}
