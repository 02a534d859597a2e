/*
 * Defines the placeable time warper block: a netherite-like, non-occluding block whose POWERED
 * state raises its light from 5 to 13, whose outline is a base plate under a narrower column, and
 * which creates a TimeWarperBlockEntity and ticks it on the server.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TimeWarperBlock extends Block implements EntityBlock {
    public TimeWarperBlock() {
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.NETHERITE_BLOCK)
                .strength(4.0F)
                .noOcclusion()
                .lightLevel(state -> state.getValue(BlockStateProperties.POWERED) ? 13 : 5));
        // POWERED starts false; the entity's sync sets it while a charge runs, which is what
        // brightens the block.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.POWERED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Box coordinates are in sixteenths of a block: a 14×3×14 plate on the floor, with a
        // 10×11×10 column rising from y 3 to 14.
        return Shapes.or(box(1.0D, 0.0D, 1.0D, 15.0D, 3.0D, 15.0D),
                box(3.0D, 3.0D, 3.0D, 13.0D, 14.0D, 13.0D));
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TimeWarperBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker on the client or for any other entity type, so this ticker never runs
        // client side.
        return !level.isClientSide && type == ModBlocks.TIME_WARPER_ENTITY.get()
                ? (world, pos, blockState, entity) -> ((TimeWarperBlockEntity) entity).tick() : null;
    }
}
