// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision: only what this project calls.
package dev.ryanhcode.sable.sublevel.entity_collision;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

/** Entity movement against the blocks of sub-levels. */
public class SubLevelEntityCollision {
    /** The result of one collision pass. */
    public static class CollisionInfo {
        public Vec3 motion;
        public Vec3 inheritedMotion;
        public Vec3 preDeltaMovement;
        public SubLevel trackingSubLevel;
        public SubLevel preTrackingSubLevel;
        public boolean horizontalCollision;
        public boolean verticalCollision;
        public boolean verticalCollisionBelow;
        public List<SubLevel> firstCollisions = new ArrayList<>();
    }

    /**
     * Moves the entity's box by the motion against sub-level blocks. The stand-in keeps no collision
     * shapes for sub-levels, so the motion comes back unchanged, with no contact and no tracked sub-level.
     */
    public static CollisionInfo collide(Entity entity, Vec3 motion, Vec3 inheritedMotion, LevelReusedVectors vectors) {
        CollisionInfo info = new CollisionInfo();
        info.motion = motion;
        info.inheritedMotion = inheritedMotion;
        return info;
    }

    /** Turns the centre of the entity's box about the entity's position by the orientation, into center. */
    public static void transformEntityBoundsCenter(LevelReusedVectors vectors, Quaterniondc orientation, Entity entity, Vector3d center) {
        Vec3 c = entity.getBoundingBox().getCenter(), p = entity.position();
        orientation.transform(center.set(c.x - p.x, c.y - p.y, c.z - p.z)).add(p.x, p.y, p.z);
    }
}
