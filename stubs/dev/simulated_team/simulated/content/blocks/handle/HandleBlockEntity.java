// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.handle;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A handle: who holds it, at what reach; on a moving body each grip pulls the body. */
public class HandleBlockEntity extends SmartBlockEntity {
    private final Map<UUID, HandleConstraint> players = new HashMap<>();

    public HandleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    /** Where hands hold: a quarter block out from the face centre. */
    public Vector3d getGrabCenter() {
        Direction f = getBlockState().hasProperty(HandleBlock.FACING) ? getBlockState().getValue(HandleBlock.FACING) : Direction.UP;
        return new Vector3d(worldPosition.getX() + 0.5 - f.getStepX() * 0.25, worldPosition.getY() + 0.5 - f.getStepY() * 0.25, worldPosition.getZ() + 0.5 - f.getStepZ() * 0.25);
    }
    public void startGrabbingServer(UUID player, float range) { HandleConstraint old = players.put(player, new HandleConstraint(player, range)); if (old != null) old.removeJoint(); }
    public void stopGrabbingServer(UUID player) { HandleConstraint grip = players.remove(player); if (grip != null) grip.removeJoint(); }

    /** On the server, a handle on a moving body steps each grip with the body (the stand-in's physics steps once a tick). */
    @Override public void tick() {
        super.tick();
        if (level == null || level.isClientSide || !(Sable.HELPER.getContaining(level, worldPosition) instanceof ServerSubLevel body)) return;
        for (HandleConstraint grip : List.copyOf(players.values())) grip.physicsTick(body, RigidBodyHandle.of(body));
    }

    /** One player's grip: its reach, and the joint to the world that holds the body's grab centre while the player is there. */
    public class HandleConstraint {
        private final UUID playerId;
        private final float scrollDistance;
        private PhysicsConstraintHandle constraintHandle;

        HandleConstraint(UUID playerId, float scrollDistance) { this.playerId = playerId; this.scrollDistance = scrollDistance; }

        /** The joint is made if absent, and the body's velocity is set so that the grab centre reaches the point at the grip's reach along the player's look; without the player it goes. */
        public void physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle) {
            Player player = subLevel.getLevel().getPlayerByUUID(playerId);
            if (player == null || handle == null || !handle.isValid()) { removeJoint(); return; }
            Vector3d at = subLevel.logicalPose().transformPosition(getGrabCenter(), new Vector3d());
            if (!hasJoint()) constraintHandle = SubLevelContainer.getContainer(subLevel.getLevel()).physicsSystem().getPipeline()
                    .addConstraint(null, subLevel, new FreeConstraintConfiguration(new Vector3d(at), getGrabCenter(), new Quaterniond()));
            Vec3 goal = player.getEyePosition().add(player.getLookAngle().scale(scrollDistance));
            Vector3d linear = new Vector3d(goal.x, goal.y, goal.z).sub(at).div(SubLevelPhysicsSystem.TIME_STEP);
            handle.addLinearAndAngularVelocity(linear.sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
        }

        public boolean hasJoint() { return constraintHandle != null && constraintHandle.isValid(); }

        public void removeJoint() { if (constraintHandle != null) constraintHandle.remove(); constraintHandle = null; }
    }
}
