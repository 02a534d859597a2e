// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import org.joml.Vector3d;

/** What the host adds to every living entity: the velocity it inherited from a sub-level. */
public interface LivingEntityMovementExtension {
    Vector3d sable$getInheritedVelocity();
}
