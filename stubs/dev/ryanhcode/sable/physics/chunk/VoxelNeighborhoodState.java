// Plain stand-in for the host mod dev.ryanhcode.sable.physics.chunk.VoxelNeighborhoodState: only what this project calls.
package dev.ryanhcode.sable.physics.chunk;

public class VoxelNeighborhoodState {
}
