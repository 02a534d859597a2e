// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import java.util.List;

/**
 * A thruster whose nozzle tilts: four links set the target tilt (x: west/east, y: down/up, each -1..1),
 * and the current tilt eases towards it.
 */
public abstract class VectorThrusterBlockEntity extends AbstractThrusterBlockEntity {
    public VectorRedstoneLinkBehaviour westLink, eastLink, downLink, upLink;
    private int west, east, down, up;
    private float currentX, currentY;

    public VectorThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** A link slot on the back face, offset towards one edge. */
    private static ValueBoxTransform slot(double dx, double dy) {
        return new ValueBoxTransform() {
            @Override public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) { return new Vec3(0.5 + dx, 0.5 + dy, 0.0); }
        };
    }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        westLink = new VectorRedstoneLinkBehaviour(this, VectorRedstoneLinkBehaviour.WEST_TYPE, slot(-0.3, 0.15), slot(-0.3, -0.15), p -> west = p);
        eastLink = new VectorRedstoneLinkBehaviour(this, VectorRedstoneLinkBehaviour.EAST_TYPE, slot(0.3, 0.15), slot(0.3, -0.15), p -> east = p);
        downLink = new VectorRedstoneLinkBehaviour(this, VectorRedstoneLinkBehaviour.DOWN_TYPE, slot(-0.15, -0.3), slot(0.15, -0.3), p -> down = p);
        upLink = new VectorRedstoneLinkBehaviour(this, VectorRedstoneLinkBehaviour.UP_TYPE, slot(-0.15, 0.3), slot(0.15, 0.3), p -> up = p);
        behaviours.addAll(List.of(westLink, eastLink, downLink, upLink));
    }

    public float getTargetVectorX() { return (west - east) / 15f; }
    public float getTargetVectorY() { return (down - up) / 15f; }
    public float getCurrentVectorX() { return currentX; }
    public float getCurrentVectorY() { return currentY; }

    @Override public void tick() {
        super.tick();
        float rate = isCreative() ? 1 / 3f : 1 / 10f;
        currentX += (getTargetVectorX() - currentX) * rate;
        currentY += (getTargetVectorY() - currentY) * rate;
    }
}
