// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject: only what this project calls.
package dev.ryanhcode.sable.api.physics.object;

public class ArbitraryPhysicsObject {
}
