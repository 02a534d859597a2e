// Plain stand-in for the host mod com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity: only what this project calls.
package com.simibubi.create.content.fluids.pipes;

import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import java.util.List;

public class FluidPipeBlockEntity extends SmartBlockEntity {
    public FluidPipeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /**
     * Only the transport behaviour is added. Create's pipe entity also adds a bracket behaviour,
     * so pipes here never hold brackets.
     */
    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        behaviours.add(new FluidTransportBehaviour(this) {
            @Override public boolean canHaveFlowToward(BlockState state, Direction direction) { return FluidPipeBlock.isOpenAt(state, direction); }
        });
    }
}
