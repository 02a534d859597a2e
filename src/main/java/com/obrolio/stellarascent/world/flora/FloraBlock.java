/*
 * Holds the plant's visible state, shape, support rule and redstone output, and hands every living
 * decision to FloraBlockEntity. Scheduled ticks, contact by a living entity, empty-hand use and
 * bone meal each look up the block entity at the position and call advance, touch, harvest or
 * changed on it. If that entity is missing, the hook does nothing, and use passes. Shape and
 * survival both read FACING, so the box and the support check always point at the same side. The
 * redstone signal is read only from POWERED.
 */
package com.obrolio.stellarascent.world.flora;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An alien plant. FACING is the way it grows, away from its support; AGE runs from seedling (0)
 * to mature (3); OPEN and LIT follow its bloom; POWERED is the touch-sensor pulse, emitted as a
 * full redstone signal. The genome and all growth logic live in FloraBlockEntity, which the
 * block's scheduled ticks drive.
 */
public final class FloraBlock extends Block implements EntityBlock, BonemealableBlock, SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public FloraBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // All six properties get a value here, which gives a dry, dark, closed, unpowered upright
        // seedling.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP).setValue(AGE, 0).setValue(LIT, false)
                .setValue(OPEN, false).setValue(POWERED, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property used by the default state must be listed here, because setValue on a
        // property the definition lacks throws.
        builder.add(FACING, AGE, LIT, OPEN, POWERED, WATERLOGGED);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FloraBlockEntity(pos, state); }

    /** A plant grows from a seedling tuft to a full bush, always standing on its support face. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Width grows by 3 pixels per stage around the block centre, and reach grows by 4. At AGE
        // 2, size is 12, low 2, high 14 and reach 12, so an UP plant spans y 0 to 12.
        double size = 6 + state.getValue(AGE) * 3;
        double low = 8 - size / 2, high = 8 + size / 2, reach = 4 + state.getValue(AGE) * 4;
        // Each case starts the box on the face opposite FACING and extends it by reach. For EAST,
        // the box runs from x 0, the western support, to reach.
        return switch (state.getValue(FACING)) {
            case UP -> box(low, 0, low, high, reach, high);
            case DOWN -> box(low, 16 - reach, low, high, 16, high);
            case NORTH -> box(low, low, 16 - reach, high, high, 16);
            case SOUTH -> box(low, low, 0, high, high, reach);
            case WEST -> box(16 - reach, low, low, 16, high, high);
            case EAST -> box(0, low, low, reach, high, high);
        };
    }

    /** The block behind the plant must have a collision shape to hold it. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Any non-empty collision shape counts as support, including partial ones.
        BlockPos support = pos.relative(state.getValue(FACING).getOpposite());
        return !level.getBlockState(support).getCollisionShape(level, support).isEmpty();
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
            BlockPos pos, BlockPos neighbourPos) {
        // A waterlogged plant schedules a water tick on every neighbour update, so the water it
        // holds keeps spreading as ordinary water would.
        if (state.getValue(WATERLOGGED)) level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        // Losing the support drops the plant.
        if (direction == state.getValue(FACING).getOpposite() && !canSurvive(state, level, pos))
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        // Updates from any side other than the support fall through to the default handling.
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged plant reports a still water source, so fluid checks treat its cell as
        // water.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    /** Each scheduled tick advances growth, air and bloom; advance schedules the next one. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Because advance schedules the next tick, a missing block entity ends the plant's tick
        // chain.
        if (level.getBlockEntity(pos) instanceof FloraBlockEntity plant) plant.advance();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Contact is handled only on the server and only for living entities.
        if (!level.isClientSide && entity instanceof LivingEntity living
                && level.getBlockEntity(pos) instanceof FloraBlockEntity plant) plant.touch(living);
    }

    /** An empty hand picks a mature, open plant. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // When harvest returns false, the interaction passes on to other handlers.
        if (level.getBlockEntity(pos) instanceof FloraBlockEntity plant && plant.harvest(player))
            return InteractionResult.sidedSuccess(level.isClientSide);
        return InteractionResult.PASS;
    }

    @Override protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The signal is full strength or nothing, the same on every side whatever the direction.
        return state.getValue(POWERED) ? 15 : 0;
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // Only plants below AGE 3 accept bone meal. Since isBonemealSuccess always returns true,
        // every accepted use takes effect.
        return state.getValue(AGE) < 3;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        return true;
    }

    /** Each use of bone meal adds one growth stage. */
    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // This guard keeps AGE inside AGE_3's 0–3 range, where setValue would otherwise throw.
        if (state.getValue(AGE) >= 3) return;
        // UPDATE_ALL notifies neighbours and clients, so the new shape and support state are seen.
        level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_ALL);
        // The block entity is notified only after the new age is already in the world.
        if (level.getBlockEntity(pos) instanceof FloraBlockEntity plant) plant.changed();
    }
}
