// Plain stand-in for the host mod dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider: only what this project calls.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A block that pushes on the air its sub-level moves through (a sail, a wing). */
public interface BlockSubLevelLiftProvider {
    /** One lift-providing block: where it is, its state, and the plot-space normal of its face. */
    record LiftProviderContext(BlockPos pos, BlockState state, Vec3 dir) {}
    /** The lift providers of one sub-level handled together in a step. */
    class LiftProviderGroup {}

    default double sable$getParallelDragScalar() { return 1.0; }
    default double sable$getDirectionlessDragScalar() { return 0.0; }
    default double sable$getLiftScalar() { return 0.0; }

    /**
     * Adds this block's drag for one step: the air velocity across the face's normal, against the
     * normal, times the drag scalar, the step and the ship's mass share; the impulse is in the ship's axes.
     */
    default void sable$contributeLiftAndDrag(LiftProviderContext context, ServerSubLevel ship, Pose3d localPose, double timeStep,
                                             Vector3dc linearVelocity, Vector3dc angularVelocity, Vector3d linearImpulse,
                                             Vector3d angularImpulse, LiftProviderGroup group) {
        Vector3d normal = new Vector3d(context.dir().x, context.dir().y, context.dir().z);
        if (localPose != null) localPose.transformNormal(normal);
        Vector3d worldNormal = ship.logicalPose().transformNormal(new Vector3d(normal));
        double across = worldNormal.dot(linearVelocity);
        linearImpulse.fma(-across * sable$getParallelDragScalar() * timeStep * ship.getMassTracker().getMass()
                / Math.max(1, ship.getPlot().getLiftProviders().size()), normal);
    }
}
