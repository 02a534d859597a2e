/*
 * Maps positions between a planet Sub-Level's plot space and world space, using the Sub-Level's
 * logical pose. Positions called local are measured from the minimum block corner of the plot's
 * center chunk. toWorld adds that corner and then applies the pose, and toLocal undoes both steps
 * in reverse order.
 */
package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Converts between world space and one planet Sub-Level's authored/plot frame. */
public final class PlanetBodyFrame {
    /**
     * Shifts only X and Z, by the center chunk's minimum block corner. For center chunk (3, -2)
     * that corner is (48, -32), so local (1, 64, 1) becomes (49, 64, -31).
     */
    public static BlockPos toPlot(ChunkPos plotCenter, BlockPos local) {
        return local.offset(plotCenter.getMinBlockX(), 0, plotCenter.getMinBlockZ());
    }

    public static BlockPos toPlot(SubLevel planet, BlockPos local) {
        return toPlot(planet.getPlot().getCenterChunk(), local);
    }

    public static Vector3d origin(Pose3dc pose, int plotX, int plotZ) {
        return pose.transformPosition(new Vector3d(plotX, 0.0, plotZ));
    }

    public static Vec3 toWorld(SubLevel planet, Vec3 localToOrigin) {
        ChunkPos plot = planet.getPlot().getCenterChunk();
        Vector3d world = planet.logicalPose().transformPosition(
            new Vector3d(plot.getMinBlockX() + localToOrigin.x, localToOrigin.y, plot.getMinBlockZ() + localToOrigin.z));
        return new Vec3(world.x, world.y, world.z);
    }

    public static Vec3 origin(SubLevel planet) {
        return toWorld(planet, Vec3.ZERO);
    }

    /**
     * Undoes toWorld: the pose is inverted first and the corner is subtracted after, so toLocal(p,
     * toWorld(p, v)) gives back v.
     */
    public static Vec3 toLocal(SubLevel planet, Vec3 world) {
        Vector3d local = planet.logicalPose().transformPositionInverse(new Vector3d(world.x, world.y, world.z));
        ChunkPos plot = planet.getPlot().getCenterChunk();
        return new Vec3(local.x - plot.getMinBlockX(), local.y, local.z - plot.getMinBlockZ());
    }

    private PlanetBodyFrame() {}
}
