// Plain stand-in for the host mod com.simibubi.create.content.fluids.pump.PumpBlockEntity: only what this project calls.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import java.util.List;

/** A turning pump; fluid passes along its facing axis. */
public class PumpBlockEntity extends KineticBlockEntity {
    public PumpBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        // This is a plain transport behaviour. In Create the pump uses its own behaviour that
        // turns its speed into pressure, and nothing here does that.
        behaviours.add(new FluidTransportBehaviour(this) {
            @Override public boolean canHaveFlowToward(BlockState state, Direction direction) {
                return state.hasProperty(BlockStateProperties.FACING) && direction.getAxis() == state.getValue(BlockStateProperties.FACING).getAxis();
            }
        });
    }
}
