/*
 * Block side of the oxygen sensor: its state carries a POWERED flag that the block entity sets
 * from its air readings. The block turns that flag into a level-15 redstone signal, weak and
 * strong, on every side. Only the server gets a ticker, so readings and state changes happen there
 * while clients just see the resulting state. Removal notifies the neighbours and their
 * neighbours, so blocks powered through the sensor lose the signal too.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/** The oxygen sensor: a full redstone signal on all six sides while the air it reads is breathable. */
public final class OxygenSensorBlock extends Block implements EntityBlock {
    public OxygenSensorBlock() {
        // Copies iron block properties, then overrides hardness and blast resistance with 2.5;
        // noOcclusion keeps neighbouring faces from being culled.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F).noOcclusion());
        // A fresh sensor starts unpowered and stays silent until a sample finds breathable air.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.POWERED);
    }

    @Override protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // All or nothing: 15 while POWERED, 0 otherwise, with the direction ignored so all six
        // sides match.
        return state.getValue(BlockStateProperties.POWERED) ? 15 : 0;
    }

    /** Strong power equals weak power, so the block next to the sensor is powered through. */
    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignal(state, level, pos, direction);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        super.onRemove(state, level, pos, next, moving);
        // Skipped when only the state changes, e.g. POWERED flipping; the block entity's sample
        // sends those updates itself.
        if (!state.is(next.getBlock())) {
            level.updateNeighborsAt(pos, this);
            // Blocks powered through a strongly powered neighbour also lose the signal.
            for (Direction direction : Direction.values()) level.updateNeighborsAt(pos.relative(direction), this);
        }
    }

    /**
     * The entity does the measuring and writes POWERED back into this block's state.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new OxygenSensorBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. The type comparison means the cast only runs for sensor entities,
        // which sample every tenth tick.
        return !level.isClientSide && type == ModBlocks.OXYGEN_SENSOR_ENTITY.get()
                ? (l, p, s, entity) -> ((OxygenSensorBlockEntity) entity).tick() : null;
    }
}
