/*
 * Lets ladders mount on all six faces of a block and carry a roll, so a ladder on a floor or
 * ceiling has a defined up direction. The static FACING property is swapped for the six-direction
 * one, and ROLL is added to the state. Placement and wrenching convert world directions into the
 * local frame of the planet face at the block through FaceTransforms. Rotations and mirrors
 * rebuild the state through MountableDeviceBlock.orient from a front and an up direction.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.FaceTransforms;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LadderBlock.class)
public abstract class OrientedLadderMixin extends Block implements IWrenchable {
    @Shadow
    @Final
    @Mutable
    public static DirectionProperty FACING;

    protected OrientedLadderMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Runs at the end of the class's static initialization, before any ladder instance is built,
     * so the state definition and every later read of FACING use the six-direction property.
     */
    @Inject(method = "<clinit>", at = @At("RETURN"))
    private static void stellarAscent$sixFaces(CallbackInfo ci) {
        // Replace the horizontal facing property with one covering all six directions.
        FACING = BlockStateProperties.FACING;
    }

    /**
     * Adds ROLL after vanilla has registered FACING, so each ladder state carries a front and a
     * roll, and MountableDeviceBlock.up derives the up direction from the two.
     */
    @Inject(method = "createBlockStateDefinition", at = @At("RETURN"))
    private void stellarAscent$rungOrientation(StateDefinition.Builder<Block, BlockState> builder, CallbackInfo ci) {
        builder.add(MountableDeviceBlock.ROLL);
    }

    @Inject(method = "getStateForPlacement", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$mount(BlockPlaceContext context, CallbackInfoReturnable<BlockState> ci) {
        // face is the planet face the clicked position lies on, and every world direction below is
        // passed through FaceTransforms.unmap with it before use.
        var face = PlanetBlockCoordinates.face(context.getLevel(), context.getClickedPos());
        var preferred = FaceTransforms.unmap(face, context.getClickedFace());
        // Candidate fronts come first from the clicked face, so the ladder backs onto the clicked
        // block, then from the opposite of each looking direction in the player's order, skipping
        // any already listed.
        var order = new ArrayList<Direction>();
        order.add(preferred);
        for (var direction : context.getNearestLookingDirections()) {
            if (!order.contains(FaceTransforms.unmap(face, direction.getOpposite()))) {
                order.add(FaceTransforms.unmap(face, direction.getOpposite()));
            }
        }
        // The first candidate whose state can survive at the position wins; the state is
        // waterlogged only when the fluid already there is water.
        for (var front : order) {
            var state = defaultBlockState()
                    .setValue(FACING, front)
                    .setValue(BlockStateProperties.WATERLOGGED, context.getLevel()
                            .getFluidState(context.getClickedPos()).getType() == Fluids.WATER);
            // A floor or ceiling front also needs a roll, taken from the side the player faces
            // away from, e.g. a player facing north yields south, which is then mapped into the
            // face frame. If the mapped up is vertical too, it cannot be perpendicular to the
            // front, so the default roll is kept.
            if (front.getAxis() == Direction.Axis.Y) {
                var up = FaceTransforms.unmap(face, context.getHorizontalDirection().getOpposite());
                if (up.getAxis() != front.getAxis()) {
                    state = MountableDeviceBlock.orient(state, front, up);
                }
            }
            if (state.canSurvive(context.getLevel(), context.getClickedPos())) {
                ci.setReturnValue(state);
                return;
            }
        }
        // No candidate can survive, so null is returned and the placement is refused.
        ci.setReturnValue(null);
    }

    /**
     * Only vertical fronts get a custom shape: a 3-pixel plate on the floor for UP or under the
     * ceiling for DOWN. Horizontal fronts leave the callback uncancelled and fall through to
     * vanilla's shapes.
     */
    @Inject(method = "getShape", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$horizontalShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context,
            CallbackInfoReturnable<VoxelShape> ci) {
        var front = state.getValue(FACING);
        if (front == Direction.UP) {
            ci.setReturnValue(Block.box(0.0, 0.0, 0.0, 16.0, 3.0, 16.0));
        } else if (front == Direction.DOWN) {
            ci.setReturnValue(Block.box(0.0, 13.0, 0.0, 16.0, 16.0, 16.0));
        }
    }

    /**
     * Turns the whole frame a quarter turn clockwise about the clicked face's axis. up is derived
     * from the current front and roll before either is turned, then both are rotated and orient
     * recomputes the roll.
     */
    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction clickedFace) {
        var front = state.getValue(FACING);
        var up = MountableDeviceBlock.up(front, state.getValue(MountableDeviceBlock.ROLL));
        return MountableDeviceBlock.orient(
                state,
                front.getClockWise(clickedFace.getAxis()),
                up.getClockWise(clickedFace.getAxis()));
    }

    /**
     * Both front and up are rotated before the state is rebuilt, so a floor or ceiling ladder,
     * whose front a horizontal rotation leaves unchanged, still turns through its up direction.
     */
    @Inject(method = "rotate", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$rotateFrame(BlockState state, Rotation rotation, CallbackInfoReturnable<BlockState> ci) {
        var front = state.getValue(FACING);
        ci.setReturnValue(MountableDeviceBlock.orient(
                state,
                rotation.rotate(front),
                rotation.rotate(MountableDeviceBlock.up(front, state.getValue(MountableDeviceBlock.ROLL)))));
    }

    /**
     * Mirrors front and up in the same way as rotate, then rebuilds the roll from the mirrored
     * pair.
     */
    @Inject(method = "mirror", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$mirrorFrame(BlockState state, Mirror mirror, CallbackInfoReturnable<BlockState> ci) {
        var front = state.getValue(FACING);
        ci.setReturnValue(MountableDeviceBlock.orient(
                state,
                mirror.mirror(front),
                mirror.mirror(MountableDeviceBlock.up(front, state.getValue(MountableDeviceBlock.ROLL)))));
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // The clicked face is mapped into the planet face frame so the turn axis matches the
        // block's local orientation.
        var localFace = FaceTransforms.unmap(
                PlanetBlockCoordinates.face(context.getLevel(), context.getClickedPos()),
                context.getClickedFace());
        var next = getRotatedBlockState(state, localFace);
        // If the turned ladder cannot stay attached, the wrench only steps ROLL and keeps the
        // current front.
        if (!next.canSurvive(context.getLevel(), context.getClickedPos())) {
            next = state.cycle(MountableDeviceBlock.ROLL);
        }
        // The block changes on the server alone, while both sides return SUCCESS.
        if (!context.getLevel().isClientSide) {
            context.getLevel().setBlockAndUpdate(context.getClickedPos(), next);
            IWrenchable.playRotateSound(context.getLevel(), context.getClickedPos());
        }
        return InteractionResult.SUCCESS;
    }
}
