// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.rope_connector;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import java.util.List;

/** A fixed rope end. */
public class RopeConnectorBlockEntity extends SmartBlockEntity implements RopeStrandHolderBlockEntity {
    private RopeStrandHolderBehavior behavior;

    public RopeConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) { behavior = new RopeStrandHolderBehavior(this); behaviours.add(behavior); }
    @Override public RopeStrandHolderBehavior getBehavior() { return behavior; }
    @Override public Vec3 getAttachmentPoint(BlockPos pos, BlockState state) { return Vec3.atCenterOf(pos); }
}
