// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.velocity_sensor;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

import java.util.List;

/** Measures the world velocity of the point it sits on. */
public class VelocitySensorBlockEntity extends SmartBlockEntity {
    public VelocitySensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    /** Velocity of the block centre in blocks per second; zero off sub-levels. */
    public Vector3d getGlobalVelocity() {
        SubLevel body = level == null ? null : Sable.HELPER.getContaining(level, worldPosition);
        return body == null ? new Vector3d() : Sable.HELPER.getVelocity(level, body, new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5), new Vector3d());
    }
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.literal(String.format("%.2f m/s", getGlobalVelocity().length())));
        return true;
    }
    @Override public void tick() { super.tick(); }
    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.write(tag, registries, clientPacket); }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { super.read(tag, registries, clientPacket); }
}
