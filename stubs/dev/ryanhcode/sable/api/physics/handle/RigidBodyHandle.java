// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle: only what this project calls.
package dev.ryanhcode.sable.api.physics.handle;

public class RigidBodyHandle {
}
