// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.force.ForceGroups: only what this project calls.
package dev.ryanhcode.sable.api.physics.force;

public class ForceGroups {
    public static class REGISTRY {}
}
