// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.handle;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A handle: who holds it, at what reach. */
public class HandleBlockEntity extends SmartBlockEntity {
    private final Map<UUID, Float> players = new HashMap<>();

    public HandleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    /** Where hands hold: a quarter block out from the face centre. */
    public Vector3d getGrabCenter() {
        Direction f = getBlockState().hasProperty(HandleBlock.FACING) ? getBlockState().getValue(HandleBlock.FACING) : Direction.UP;
        return new Vector3d(worldPosition.getX() + 0.5 - f.getStepX() * 0.25, worldPosition.getY() + 0.5 - f.getStepY() * 0.25, worldPosition.getZ() + 0.5 - f.getStepZ() * 0.25);
    }
    public void startGrabbingServer(UUID player, float range) { players.put(player, range); }
    public void stopGrabbingServer(UUID player) { players.remove(player); }
}
