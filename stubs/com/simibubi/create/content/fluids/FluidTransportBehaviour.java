// Plain stand-in for the host mod com.simibubi.create.content.fluids.FluidTransportBehaviour: only what this project calls.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import java.util.Map;

/** How fluid may pass through a pipe-like block's faces. */
public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>("fluid_transport");

    /** What a pipe face shows: nothing, a rim, a rim with its connector, or a drain. */
    public enum AttachmentTypes {
        NONE, CONNECTION, DETAILED_CONNECTION, RIM, PARTIAL_RIM, DRAIN;

        /** The same attachment without its connector: a detailed connection becomes a plain one, a partial rim a full rim. */
        public AttachmentTypes withoutConnector() {
            return this == DETAILED_CONNECTION ? CONNECTION : this == PARTIAL_RIM ? RIM : this;
        }
    }

    /** Where the behaviour is in its update. */
    public enum UpdatePhase { WAIT_FOR_PUMPS, FLIP_FLOWS, IDLE }

    public UpdatePhase phase = UpdatePhase.WAIT_FOR_PUMPS;
    /** The faces that carry fluid, made on first use. */
    public Map<Direction, PipeConnection> interfaces;

    public FluidTransportBehaviour(SmartBlockEntity blockEntity) { super(blockEntity); }

    @Override public BehaviourType<?> getType() { return TYPE; }

    public abstract boolean canHaveFlowToward(BlockState state, Direction direction);

    public AttachmentTypes getRenderedRimAttachment(BlockAndTintGetter world, BlockPos pos, BlockState state, Direction direction) {
        return canHaveFlowToward(state, direction) ? AttachmentTypes.RIM : AttachmentTypes.NONE;
    }
    /** Whether fluid may be pulled in through the given face. */
    public boolean canPullFluidFrom(FluidStack fluid, BlockState state, Direction direction) { return canHaveFlowToward(state, direction); }

    /** Keeps the flows of a pipe across a block change; flows are not simulated here, so there is nothing to keep. */
    public static void cacheFlows(LevelAccessor level, BlockPos pos) {}
    public static void loadFlows(LevelAccessor level, BlockPos pos) {}
}
