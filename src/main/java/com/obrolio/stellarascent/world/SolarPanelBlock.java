/*
 * Defines a panel block that can face any of the six directions. Its shape is a half-block slab
 * lying against the face opposite its facing, and that facing follows structure rotation and
 * mirroring. Placing or removing the block bumps the level's array version, so every cached panel
 * group is rebuilt on next use. Only the server ticks it, through the block entity. Using it with
 * an empty hand reports the whole array's size, production and pooled energy on the action bar.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class SolarPanelBlock extends Block implements EntityBlock {
    public SolarPanelBlock() {
        // Copies iron-block properties with strength 2; `noOcclusion` is needed because the model
        // fills only half the cube.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2).noOcclusion());
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face becomes the facing, so a panel put on top of a block faces UP, away
        // from its support.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The slab fills the half on the side opposite the facing; e.g. UP covers y 0–8, next to
        // the block below.
        return switch (state.getValue(BlockStateProperties.FACING)) {
            case UP -> box(0, 0, 0, 16, 8, 16);
            case DOWN -> box(0, 8, 0, 16, 16, 16);
            case NORTH -> box(0, 0, 8, 16, 16, 16);
            case SOUTH -> box(0, 0, 0, 16, 16, 8);
            case EAST -> box(0, 0, 0, 8, 16, 16);
            case WEST -> box(8, 0, 0, 16, 16, 16);
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating the facing keeps a panel pointing the same way relative to its structure, which
        // changes which neighbours join its array.
        return state.setValue(BlockStateProperties.FACING, rotation.rotate(state.getValue(BlockStateProperties.FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(BlockStateProperties.FACING, mirror.mirror(state.getValue(BlockStateProperties.FACING)));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Any later `array()` call in this level then sees a new version and runs the flood fill
        // again, so the new panel joins its group.
        SolarPanelBlockEntity.invalidate(level);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Bumping the version drops the cached arrays, which would otherwise still list this panel
        // and count its energy in the pool.
        SolarPanelBlockEntity.invalidate(level);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SolarPanelBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker exists on the client, so production and energy transfer happen only on the
        // server.
        return level.isClientSide ? null
                : (world, pos, blockState, entity) -> {
                    if (entity instanceof SolarPanelBlockEntity panel) panel.tick();
                };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The figures describe the whole array, not this one block; `true` sends the message to
        // the action bar.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SolarPanelBlockEntity panel) {
            player.displayClientMessage(Component.literal("Solar array: " + panel.arraySize()
                    + " panels | " + panel.arrayProduction() + " FE/t | "
                    + panel.energy.getEnergyStored() + " / " + panel.energy.getMaxEnergyStored() + " FE"), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
