/*
 * A nether-portal-style block that leaves travel to LayerPortals.contact, which runs when a server
 * player stands inside it. The inherited destination is suppressed and random ticks do nothing. A
 * LIVE_VIEW state hides the model when set and shows it otherwise. On neighbour changes the frame
 * is re-checked with LayerPortals.shape and the block becomes air when no shape is found. In
 * sub-levels and huge worlds the state is always kept.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.portal.DimensionTransition;

public final class LayerPortalBlock extends NetherPortalBlock {
    public static final BooleanProperty LIVE_VIEW = BooleanProperty.create("live_view");

    public LayerPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // LIVE_VIEW starts false, so a newly placed portal shows its model; setValue only works
        // because createBlockStateDefinition also registers the property.
        registerDefaultState(defaultBlockState().setValue(LIVE_VIEW, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Added alongside the inherited AXIS, so every axis has both a live-view and a model
        // variant.
        builder.add(LIVE_VIEW);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(LIVE_VIEW) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only server players are passed on; other entities and client-side calls pass through
        // with no effect.
        if (entity instanceof ServerPlayer player) LayerPortals.contact(player, pos);
    }

    @Override
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        // Null gives the inherited portal handling no destination, so entityInside is the only way
        // this block moves anyone.
        return null;
    }

    @Override
    protected BlockState updateShape(
            BlockState state,
            Direction direction,
            BlockState neighbor,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighborPos) {
        // Portals in sub-levels and huge worlds are never broken by neighbour changes.
        if (level instanceof ServerSubLevel
                || level instanceof ServerLevel server && HugeWorldFormat.enabled(server))
            return state;
        // The frame is re-validated along this block's own AXIS; a null shape means the frame no
        // longer holds, so this block is replaced by air.
        return LayerPortals.shape(level, pos, state.getValue(AXIS)) == null
                ? Blocks.AIR.defaultBlockState() : state;
    }
}
