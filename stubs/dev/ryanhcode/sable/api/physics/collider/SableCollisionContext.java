// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.collider.SableCollisionContext: only what this project calls.
package dev.ryanhcode.sable.api.physics.collider;

import net.minecraft.world.phys.shapes.CollisionContext;

/** The collision context physics uses for block shapes: no entity. */
public class SableCollisionContext {
    public static CollisionContext get() { return CollisionContext.empty(); }
}
