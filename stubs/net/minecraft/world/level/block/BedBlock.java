// Plain stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: only what this project calls.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Has no OCCUPIED property, unlike Minecraft's BedBlock, whose default state also sets it false.
 */
public class BedBlock extends Block implements EntityBlock {
    public BedBlock(Properties properties) { super(properties); registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, BedPart.FOOT)); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BedBlockEntity(pos, state); }
    /** A free spot beside the bed to stand up in: around the foot first, then around the head, then on top. */
    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, CollisionGetter level, BlockPos pos, Direction facing, float yaw) {
        // The yaw is ignored here, where Minecraft uses it to choose which side of the bed to try
        // first.
        BlockPos foot = pos.relative(facing.getOpposite());
        for (BlockPos base : new BlockPos[]{foot, pos})
            for (Direction d : new Direction[]{facing.getClockWise(), facing.getCounterClockWise(), facing.getOpposite(), facing}) {
                BlockPos at = base.relative(d);
                if (level.fitsStanding(at, type.getDimensions().height())) return Optional.of(Vec3.atBottomCenterOf(at));
            }
        return level.fitsStanding(pos.above(), type.getDimensions().height()) ? Optional.of(Vec3.atBottomCenterOf(pos.above())) : Optional.empty();
    }

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART); }
}
