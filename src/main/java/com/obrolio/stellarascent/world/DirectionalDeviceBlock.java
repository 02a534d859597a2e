/*
 * One block class serves several registered devices: the wireless and advanced cameras, the camera
 * monitor, the space speedometer, the satellite and the asteroid surveyor. Each override picks its
 * behaviour by testing which of those blocks the state belongs to, and block-entity creation,
 * tickers, shapes and interactions all dispatch this way. Only the surveyor emits redstone, which
 * it reads from its block entity's alarm signal. Only the speedometer reacts to neighbour changes.
 * Interactions open the speedometer's navigation screen, or the satellite or surveyor network
 * menu, on the server.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.navigation.NavigationControls;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DirectionalDeviceBlock extends MountableDeviceBlock {
    public DirectionalDeviceBlock(BlockBehaviour.Properties properties) { super(properties); }

    /**
     * Only surveyor states count as a redstone source, so redstone dust connects to no other
     * device of this class.
     */
    @Override protected boolean isSignalSource(BlockState state) { return state.is(ModBlocks.ASTEROID_SURVEYOR.get()); }
    /**
     * The surveyor's strength comes from its block entity's alarm signal; without a surveyor block
     * entity at the position the result is 0, the same as for every other device.
     */
    @Override protected int getSignal(BlockState blockState, BlockGetter level, BlockPos pos, Direction side) {
        return blockState.is(ModBlocks.ASTEROID_SURVEYOR.get()) && level.getBlockEntity(pos) instanceof AsteroidSurveyorBlockEntity survey
                ? survey.alarmSignal() : 0;
    }
    /**
     * Strong power equals weak power on every side, so a solid block touching the surveyor is
     * strongly powered and passes the alarm on.
     */
    @Override protected int getDirectSignal(BlockState blockState, BlockGetter level, BlockPos pos, Direction side) {
        return getSignal(blockState, level, pos, side);
    }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        super.onRemove(state, level, pos, newState, moving);
        // Runs only when the surveyor is replaced by a different block, not when the same block
        // merely changes state. Its neighbours and their neighbours are told, so redstone that was
        // fed through an adjacent block drops the signal.
        if (!state.is(newState.getBlock()) && state.is(ModBlocks.ASTEROID_SURVEYOR.get())) {
            level.updateNeighborsAt(pos, this);
            for (Direction side : Direction.values()) level.updateNeighborsAt(pos.relative(side), this);
        }
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the speedometer and surveyor, clicked on a top face without sneaking, take the
        // floor path; every other case falls back to the parent's placement.
        if (!((this == ModBlocks.SPACE_SPEEDOMETER.get() || this == ModBlocks.ASTEROID_SURVEYOR.get())) || context.getClickedFace() != Direction.UP
                || context.isSecondaryUseActive()) return super.getStateForPlacement(context);
        // Gauges placed on a floor turn to face the placing player.
        return orient(defaultBlockState(),
                context.getHorizontalDirection().getOpposite(), Direction.UP);
    }
    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, BlockPos neighbour, boolean moving) {
        super.neighborChanged(state, level, pos, source, neighbour, moving);
        // Server only: a neighbour change asks the speedometer block entity to re-read its
        // redstone power.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SpaceSpeedometerBlockEntity speedometer) speedometer.refreshPower();
    }
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Satellite and surveyor share one shape builder, which is told which of the two it is;
        // both read FACING and ROLL, so those properties must exist on their states.
        if (state.is(ModBlocks.SATELLITE.get()) || state.is(ModBlocks.ASTEROID_SURVEYOR.get())) return RadioInstrumentShapes.shape(state.is(ModBlocks.SATELLITE.get()), state.getValue(BlockStateProperties.FACING), state.getValue(ROLL));
        if (state.is(ModBlocks.SPACE_SPEEDOMETER.get())) return SpeedometerShapes.shape(state.getValue(BlockStateProperties.FACING), state.getValue(ROLL));
        return super.getShape(state, level, pos, context);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Any state matching none of these checks, the camera monitor included, gets a
        // camera-monitor block entity.
        if (state.is(ModBlocks.WIRELESS_CAMERA.get())) return new WirelessCameraBlockEntity(pos, state);
        if (state.is(ModBlocks.ADVANCED_CAMERA.get())) return new AdvancedCameraBlockEntity(pos, state);
        if (state.is(ModBlocks.SPACE_SPEEDOMETER.get())) return new SpaceSpeedometerBlockEntity(pos, state);
        if (state.is(ModBlocks.SATELLITE.get())) return new SatelliteBlockEntity(pos, state);
        if (state.is(ModBlocks.ASTEROID_SURVEYOR.get())) return new AsteroidSurveyorBlockEntity(pos, state);
        return new CameraMonitorBlockEntity(pos, state);
    }

    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand on the speedometer opens its navigation interface.
        if (!state.is(ModBlocks.SPACE_SPEEDOMETER.get()) || !stack.isEmpty()
                || !(level.getBlockEntity(pos) instanceof SpaceSpeedometerBlockEntity)) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        if (player instanceof ServerPlayer server) NavigationControls.open(server, pos);
        // Only a server player opens the screen, but sidedSuccess marks the click handled on both
        // sides.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (state.is(ModBlocks.SPACE_SPEEDOMETER.get()) && level.getBlockEntity(pos) instanceof SpaceSpeedometerBlockEntity) {
            if (player instanceof ServerPlayer server) NavigationControls.open(server, pos);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Satellite and surveyor menus need a server player; on the client these checks fail and
        // the click falls through to the parent.
        if (state.is(ModBlocks.SATELLITE.get()) && level.getBlockEntity(pos) instanceof SatelliteBlockEntity && player instanceof ServerPlayer server) {
            SatelliteNetwork.openMenu(server, pos);
            return InteractionResult.SUCCESS;
        }
        if (state.is(ModBlocks.ASTEROID_SURVEYOR.get()) && level.getBlockEntity(pos) instanceof AsteroidSurveyorBlockEntity && player instanceof ServerPlayer server) {
            AsteroidSurveyorNetwork.openMenu(server, pos);
            return InteractionResult.SUCCESS;
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Cameras and the monitor tick only on the server and re-read power every tick; the lambda
        // casts the entity, so their block entities must be WiredDeviceBlockEntity.
        if (state.is(ModBlocks.WIRELESS_CAMERA.get()) || state.is(ModBlocks.ADVANCED_CAMERA.get()) || state.is(ModBlocks.CAMERA_MONITOR.get()))
            return level.isClientSide ? null : (tickLevel, pos, tickState, entity) -> ((WiredDeviceBlockEntity) entity).refreshPower();
        // The speedometer, satellite and surveyor tick on both sides through their own static tick
        // methods; any other state gets no ticker.
        if (state.is(ModBlocks.SPACE_SPEEDOMETER.get())) return (tickLevel, pos, tickState, entity) -> SpaceSpeedometerBlockEntity.tick(tickLevel, pos, tickState, entity);
        if (state.is(ModBlocks.SATELLITE.get())) return (tickLevel, pos, tickState, entity) -> SatelliteBlockEntity.tick(tickLevel, pos, tickState, entity);
        if (state.is(ModBlocks.ASTEROID_SURVEYOR.get())) return (tickLevel, pos, tickState, entity) -> AsteroidSurveyorBlockEntity.tick(tickLevel, pos, tickState, entity);
        return null;
    }
}
