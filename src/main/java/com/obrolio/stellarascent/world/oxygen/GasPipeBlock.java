/*
 * A Create fluid pipe with an extra boolean window state, whose block entity type comes from
 * OxygenContent. Wrenching first tries to remove a bracket. Otherwise it picks a straight axis,
 * either the pipe's current one or one chosen from the click point, and toggles the window flag.
 * On the server, flows are cached before the state swap and reloaded after it. While the window
 * flag is set, connection updates return the state unchanged, so the axis stays fixed. The nested
 * Entity swaps Create's transport behaviour for one that delegates to it but strips connectors
 * from rendered rims.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;

/**
 * Create fluid pipe that can be wrenched into a window state, which keeps its axis fixed
 * and hides its rim connectors.
 */
public final class GasPipeBlock extends FluidPipeBlock {
    public GasPipeBlock() {
        super(BlockBehaviour.Properties.ofFullCopy(AllBlocks.FLUID_PIPE.get()));
        // Default false, so a newly placed pipe follows neighbour connections like an ordinary
        // pipe.
        registerDefaultState(defaultBlockState().setValue(WINDOW, false));
    }

    /**
     * Being static, this is initialised at class load, before the constructor above reads it.
     */
    public static final BooleanProperty WINDOW = BooleanProperty.create("window");

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Without registering the property here, the setValue(WINDOW, ...) calls would throw,
        // because the state definition would not contain it.
        builder.add(WINDOW);
    }

    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // When a bracket is removed, that is the whole wrench action.
        if (tryRemoveBracket(context)) return InteractionResult.SUCCESS;

        // A null axis means there is no single straight axis to keep, so one is chosen from the
        // click position below.
        Direction.Axis targetAxis = FluidPropagator.getStraightPipeAxis(state);
        if (targetAxis == null) {
            double bestDistance = Double.MAX_VALUE;
            // Click point relative to the block's lower corner, so each component lies in 0..1.
            Vec3 clickVec = context.getClickLocation().subtract(Vec3.atLowerCornerOf(context.getClickedPos()));
            for (Direction direction : Direction.values()) {
                // Only the four sides around the clicked face compete, so the chosen axis always
                // lies in the face's plane.
                if (direction.getAxis() == context.getClickedFace().getAxis()) continue;
                // atCenterOf adds 0.5 per component. For a top-face click at (0.9, 1.0, 0.5): EAST
                // (1.5,0.5,0.5) gives 0.61, SOUTH and NORTH give 1.41 and WEST gives 2.21, so the
                // axis becomes X.
                double distance = Vec3.atCenterOf(direction.getNormal()).distanceToSqr(clickVec);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    targetAxis = direction.getAxis();
                }
            }
        }
        // A straight pipe that runs into the clicked face is left unchanged and the click passes
        // on.
        if (targetAxis == context.getClickedFace().getAxis()) return InteractionResult.PASS;

        // Only the server changes the block; the client still returns SUCCESS.
        if (!context.getLevel().isClientSide()) {
            // Flows are cached before the replacement and restored by loadFlows afterwards,
            // bracketing setBlockAndUpdate.
            FluidTransportBehaviour.cacheFlows(context.getLevel(), context.getClickedPos());
            // A fresh axis state is built, so the window flag is toggled on every wrench and
            // waterlogging is copied across to keep any water.
            BlockState newState = getAxisState(targetAxis)
                .setValue(WINDOW, !state.getValue(WINDOW))
                .setValue(BlockStateProperties.WATERLOGGED, state.getValue(BlockStateProperties.WATERLOGGED));
            context.getLevel().setBlockAndUpdate(context.getClickedPos(), newState);
            FluidTransportBehaviour.loadFlows(context.getLevel(), context.getClickedPos());
        }
        return InteractionResult.SUCCESS;
    }

    public BlockState updateBlockState(BlockState state, Direction preferred, Direction ignore, BlockAndTintGetter world, BlockPos pos) {
        // A windowed pipe ignores neighbour changes and keeps its state.
        return state.getValue(WINDOW) ? state : super.updateBlockState(state, preferred, ignore, world, pos);
    }

    @Override
    public BlockEntityType<? extends FluidPipeBlockEntity> getBlockEntityType() {
        return OxygenContent.PIPE_ENTITY.get();
    }

    public static final class Entity extends FluidPipeBlockEntity {
        public Entity(BlockPos pos, BlockState state) {
            super(OxygenContent.PIPE_ENTITY.get(), pos, state);
        }

        @Override
        public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
            super.addBehaviours(behaviours);
            // orElseThrow fails construction if Create registered no transport behaviour.
            FluidTransportBehaviour standard = behaviours.stream()
                .filter(behaviour -> behaviour instanceof FluidTransportBehaviour)
                .map(FluidTransportBehaviour.class::cast)
                .findFirst()
                .orElseThrow();
            // The original is removed so only the replacement remains, while it is still kept as
            // the delegate.
            behaviours.remove(standard);
            behaviours.add(new FluidTransportBehaviour(this) {
                @Override
                public boolean canHaveFlowToward(BlockState state, Direction direction) {
                    // Flow directions are exactly Create's.
                    return standard.canHaveFlowToward(state, direction);
                }

                @Override
                public AttachmentTypes getRenderedRimAttachment(BlockAndTintGetter world, BlockPos pos, BlockState state, Direction direction) {
                    AttachmentTypes attachment = standard.getRenderedRimAttachment(world, pos, state, direction);
                    // Window pipes render the same attachment minus its connector.
                    return state.getValue(WINDOW) ? attachment.withoutConnector() : attachment;
                }
            });
        }
    }
}
