// Plain stand-in for the host mod net.createmod.catnip.render.CachedBuffers: only what this project calls.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Buffers for partial models, turned to a block's facing. */
public class CachedBuffers {
    public static SuperByteBuffer partial(PartialModel model, BlockState state) { return new SuperByteBuffer(model.get(), state); }
    /** The partial turned from north to the state's facing. */
    public static SuperByteBuffer partialFacing(PartialModel model, BlockState state) {
        return partialFacing(model, state, state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.NORTH);
    }
    /** The partial turned from north to the given facing. */
    public static SuperByteBuffer partialFacing(PartialModel model, BlockState state, Direction facing) {
        SuperByteBuffer buffer = partial(model, state);
        float yaw = (float) Math.toRadians(-facing.toYRot() + 180), pitch = facing.getAxis() == Direction.Axis.Y ? (float) Math.toRadians(facing == Direction.UP ? 90 : -90) : 0;
        return buffer.rotateCentered(yaw, new org.joml.Vector3f(0, 1, 0)).rotateCentered(pitch, new org.joml.Vector3f(1, 0, 0));
    }
}
