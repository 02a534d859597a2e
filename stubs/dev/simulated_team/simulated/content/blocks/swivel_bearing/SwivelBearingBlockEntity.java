// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity: only what this project calls.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * A swivel bearing: assembling takes the blocks on its plate side into a new sub-level (the plate
 * body), joined to the body the bearing stands on by a hinge about the bearing's axis.
 */
public class SwivelBearingBlockEntity extends KineticBlockEntity {
    private UUID subLevelId;
    private BlockPos platePos;

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}

    public UUID getSubLevelID() { return subLevelId; }
    public BlockPos getPlatePos() { return platePos; }

    /** Assembles the plate body, once; on a sub-level, hinges it there (linear axes and the two cross axes locked). */
    public void assemble() throws AssemblyException {
        if (!(level instanceof ServerLevel server) || subLevelId != null) return;
        Direction facing = getBlockState().getValue(BlockStateProperties.FACING);
        BlockPos seed = worldPosition.relative(facing);
        SimAssemblyHelper.AssemblyResult result = SimAssemblyHelper.assembleFromSingleBlock(server, worldPosition, seed, true, true);
        ServerSubLevel plate = (ServerSubLevel) result.subLevel();
        subLevelId = plate.getUniqueId();
        platePos = seed.offset(result.offset());
        if (Sable.HELPER.getContaining(server, worldPosition) instanceof ServerSubLevel parent) {
            EnumSet<ConstraintJointAxis> locked = EnumSet.of(ConstraintJointAxis.LINEAR_X, ConstraintJointAxis.LINEAR_Y, ConstraintJointAxis.LINEAR_Z);
            if (facing.getAxis() != Direction.Axis.X) locked.add(ConstraintJointAxis.ANGULAR_X);
            if (facing.getAxis() != Direction.Axis.Y) locked.add(ConstraintJointAxis.ANGULAR_Y);
            if (facing.getAxis() != Direction.Axis.Z) locked.add(ConstraintJointAxis.ANGULAR_Z);
            Vector3d face = new Vector3d(worldPosition.getX() + 0.5 + facing.getStepX() * 0.5, worldPosition.getY() + 0.5 + facing.getStepY() * 0.5, worldPosition.getZ() + 0.5 + facing.getStepZ() * 0.5);
            Vector3d plateFace = new Vector3d(face).add(result.offset().getX(), result.offset().getY(), result.offset().getZ());
            SubLevelContainer.getContainer(server).physicsSystem().getPipeline().addConstraint(parent, plate, new GenericConstraintConfiguration(face, plateFace, new Quaterniond(), new Quaterniond(), locked));
        }
        notifyUpdate();
    }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (subLevelId != null) tag.putUUID("SubLevelID", subLevelId);
        if (platePos != null) tag.put("SwivelPlate", NbtUtils.writeBlockPos(platePos));
    }
    @Override protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        subLevelId = tag.hasUUID("SubLevelID") ? tag.getUUID("SubLevelID") : null;
        platePos = NbtUtils.readBlockPos(tag, "SwivelPlate").orElse(null);
    }
}
