// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject: only what this project calls.
package dev.ryanhcode.sable.api.physics.object.rope;

public class RopePhysicsObject {
}
