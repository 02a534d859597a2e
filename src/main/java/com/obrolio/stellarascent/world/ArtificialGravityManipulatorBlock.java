/*
 * A Create kinetic block whose state holds a facing, a roll and a power level. The facing fixes
 * both the rotation axis and the single shaft side. Placement, rotation and mirroring all rebuild
 * the state by passing a front direction and an up direction to MountableDeviceBlock.orient. The
 * block entity class and type come through IBE.
 */
package com.obrolio.stellarascent.world;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Facing gives the rotation axis; roll only turns the device around it. */
public final class ArtificialGravityManipulatorBlock extends KineticBlock
        implements IBE<ArtificialGravityManipulatorBlockEntity> {
    /**
     * The same property object as MountableDeviceBlock.ROLL, so that class's orient and up helpers
     * read and write it on this block.
     */
    public static final IntegerProperty ROLL = MountableDeviceBlock.ROLL;

    public ArtificialGravityManipulatorBlock() {
        // Copies iron block properties, then overrides strength with 2.0 and turns off occlusion.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.0F).noOcclusion());
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH)
                .setValue(ROLL, 0).setValue(BlockStateProperties.POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Adds the three properties after the superclass's own; the constructor's default state
        // can set them because the definition is built before registerDefaultState runs.
        builder.add(new Property[]{BlockStateProperties.FACING, ROLL, BlockStateProperties.POWER});
    }

    @Override public Class<ArtificialGravityManipulatorBlockEntity> getBlockEntityClass() { return ArtificialGravityManipulatorBlockEntity.class; }
    @Override public BlockEntityType<? extends ArtificialGravityManipulatorBlockEntity> getBlockEntityType() { return ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR_ENTITY.get(); }
    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BlockStateProperties.FACING).getAxis(); }
    /**
     * Only the back face takes a shaft: facing NORTH accepts a shaft from SOUTH.
     */
    @Override public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) { return face == state.getValue(BlockStateProperties.FACING).getOpposite(); }
    @Override
    protected boolean areStatesKineticallyEquivalent(BlockState oldState, BlockState newState) {
        // Changing only roll or power keeps the states equivalent; a new facing or block does not.
        return oldState.getBlock() == newState.getBlock() && oldState.getValue(BlockStateProperties.FACING) == newState.getValue(BlockStateProperties.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking a top face without sneaking faces the device back toward the player, with UP as
        // up: a player looking north gets front SOUTH.
        if (context.getClickedFace() == Direction.UP && !context.isSecondaryUseActive())
            return MountableDeviceBlock.orient(defaultBlockState(), context.getHorizontalDirection().getOpposite(), Direction.UP);
        // Sneaking flips the clicked face. A vertical front takes its up from the player's
        // reversed heading: clicking a bottom face while facing north gives front DOWN, up SOUTH.
        Direction front = context.isSecondaryUseActive() ? context.getClickedFace().getOpposite() : context.getClickedFace();
        Direction up = front.getAxis() == Direction.Axis.Y ? context.getHorizontalDirection().getOpposite() : Direction.UP;
        return MountableDeviceBlock.orient(defaultBlockState(), front, up);
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction direction) {
        // Turns both the facing and the roll-derived up clockwise around the wrench axis, then
        // rebuilds the state from the pair.
        Direction front = state.getValue(BlockStateProperties.FACING);
        return MountableDeviceBlock.orient(state, front.getClockWise(direction.getAxis()),
                MountableDeviceBlock.up(front, state.getValue(ROLL)).getClockWise(direction.getAxis()));
    }
    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        Direction front = state.getValue(BlockStateProperties.FACING);
        // Applies the structure rotation to both front and up, so the roll keeps its orientation
        // relative to the facing.
        return MountableDeviceBlock.orient(state, rotation.rotate(front), rotation.rotate(MountableDeviceBlock.up(front, state.getValue(ROLL))));
    }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        Direction front = state.getValue(BlockStateProperties.FACING);
        // Mirrors front and up together in the same way rotate does.
        return MountableDeviceBlock.orient(state, mirror.mirror(front), mirror.mirror(MountableDeviceBlock.up(front, state.getValue(ROLL))));
    }
}
