// Plain stand-in for the host mod com.simibubi.create.content.fluids.FluidPropagator: only what this project calls.
package com.simibubi.create.content.fluids;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class FluidPropagator {
    /** The axis of a pipe connected on exactly its two faces along one axis, else null. */
    public static Direction.Axis getStraightPipeAxis(BlockState state) {
        if (!(state.getBlock() instanceof FluidPipeBlock)) return null;
        Direction.Axis axis = null;
        int connections = 0;
        for (Direction d : Direction.values()) {
            if (!FluidPipeBlock.isOpenAt(state, d)) continue;
            connections++;
            if (axis != null && axis != d.getAxis()) return null;
            axis = d.getAxis();
        }
        return connections == 2 ? axis : null;
    }
}
