// Plain stand-in for the host mod dev.ryanhcode.sable.api.block.BlockSubLevelCollisionCallback: only what this project calls.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import org.joml.Vector3d;

/** A block of a moving body that hears of its collisions from the physics engine. */
public interface BlockSubLevelCollisionCallback {
    /** Told the plot position of the block, the body it hit (null for terrain), the world point and the impact speed. */
    @FunctionalInterface
    interface CollisionCallback {
        void sable$onCollision(BlockPos pos, SubLevel other, Vector3d point, double speed);
    }

    CollisionCallback sable$getCallback();
}
