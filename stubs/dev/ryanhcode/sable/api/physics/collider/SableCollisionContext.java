// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.collider.SableCollisionContext: only what this project calls.
package dev.ryanhcode.sable.api.physics.collider;

public class SableCollisionContext {
}
