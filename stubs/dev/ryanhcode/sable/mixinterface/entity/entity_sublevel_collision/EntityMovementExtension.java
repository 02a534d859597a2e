// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

/** What the host adds to every entity: the sub-level it stands on and its last collision. */
public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();
    void sable$setTrackingSubLevel(SubLevel subLevel);
    SubLevelEntityCollision.CollisionInfo sable$getCollisionInfo();
}
