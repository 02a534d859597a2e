// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import java.util.List;

/** A winch: turning, it lets its rope out or reels it in. */
public class RopeWinchBlockEntity extends KineticBlockEntity implements RopeStrandHolderBlockEntity {
    private RopeStrandHolderBehavior ropeHolder;

    public RopeWinchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) { ropeHolder = new RopeStrandHolderBehavior(this); behaviours.add(ropeHolder); }
    public RopeStrandHolderBehavior getRopeHolder() { return ropeHolder; }
    @Override public RopeStrandHolderBehavior getBehavior() { return ropeHolder; }
    @Override public Vec3 getAttachmentPoint(BlockPos pos, BlockState state) { return Vec3.atCenterOf(pos); }
    /** Blocks per tick the rope moves: rpm / 512. */
    public float getMovementSpeed() { return getSpeed() / 512f; }

    @Override public void tick() {
        super.tick();
        ServerRopeStrand strand = ropeHolder.getOwnedStrand();
        if (strand != null) updateRopeStrandExtension(strand);
    }
    /** Lets the rope's first segment out (or in) by the movement speed. */
    protected void updateRopeStrandExtension(ServerRopeStrand strand) { strand.updateFirstSegmentExtension(Math.max(0, strand.getExtension() + getMovementSpeed())); }
}
