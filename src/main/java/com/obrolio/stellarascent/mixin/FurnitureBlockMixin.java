/*
 * Adds a mount face and roll to Create seats and linked typewriters, so they can sit on any face
 * of a block and be turned around it. The two properties join the block's state, get defaults at
 * construction and are set from the clicked face on placement. Outline shape, wrench turns,
 * structure rotation and mirroring are all worked out by FurnitureOrientation from those two
 * properties. Rotation and mirroring both read the state's current orientation as a quaternion,
 * then transform the up and north directions it produces, and finally rebuild the state from the
 * two results.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.FurnitureOrientation;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = {SeatBlock.class, LinkedTypewriterBlock.class}, remap = false)
public abstract class FurnitureBlockMixin extends Block implements IWrenchable {
    protected FurnitureBlockMixin(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // Adding at TAIL puts MOUNT and ROLL after the block's own properties, so every state of these
    // blocks carries them.
    @Inject(method = "createBlockStateDefinition", at = @At("TAIL"))
    private void orientation(StateDefinition.Builder<Block, BlockState> builder,
            CallbackInfo callback) {
        builder.add(FurnitureOrientation.MOUNT, FurnitureOrientation.ROLL);
    }

    // Runs after the constructor's own default state is registered and builds on it, so a new
    // block starts mounted on the floor (UP) with roll 0.
    @Inject(method = "<init>", at = @At("RETURN"))
    private void defaultOrientation(CallbackInfo callback) {
        registerDefaultState(defaultBlockState()
            .setValue(FurnitureOrientation.MOUNT, Direction.UP)
            .setValue(FurnitureOrientation.ROLL, 0));
    }

    // A null result means the base block refused placement and is passed on untouched; otherwise
    // the block mounts on the clicked face, e.g. clicking a wall's east face gives MOUNT EAST,
    // with roll reset to 0.
    @Inject(method = "getStateForPlacement", at = @At("RETURN"), cancellable = true)
    private void placement(BlockPlaceContext context,
            CallbackInfoReturnable<BlockState> callback) {
        BlockState state = callback.getReturnValue();
        if (state != null) {
            callback.setReturnValue(state
                .setValue(FurnitureOrientation.MOUNT, context.getClickedFace())
                .setValue(FurnitureOrientation.ROLL, 0));
        }
    }

    // Replaces the base outline with one FurnitureOrientation derives from the unrotated shape and
    // the state's orientation.
    @Inject(method = "getShape", at = @At("RETURN"), cancellable = true)
    private void outline(BlockState state, BlockGetter level, BlockPos position,
            CollisionContext context, CallbackInfoReturnable<VoxelShape> callback) {
        callback.setReturnValue(FurnitureOrientation.shape(state, callback.getReturnValue()));
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction rotation) {
        return FurnitureOrientation.wrench(state, rotation);
    }

    // Rotation.rotate only turns horizontal directions about the vertical axis, so a floor-mounted
    // seat keeps UP while its north vector swings, e.g. CLOCKWISE_90 turns NORTH into EAST.
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        Quaterniond quaternion = FurnitureOrientation.rotation(state);
        return FurnitureOrientation.orient(state,
            rotation.rotate(FurnitureOrientation.map(quaternion, Direction.UP)),
            rotation.rotate(FurnitureOrientation.map(quaternion, Direction.NORTH)));
    }

    // Built the same way as rotate, so the orientation is mirrored as two direction vectors rather
    // than by property values.
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        Quaterniond quaternion = FurnitureOrientation.rotation(state);
        return FurnitureOrientation.orient(state,
            mirror.mirror(FurnitureOrientation.map(quaternion, Direction.UP)),
            mirror.mirror(FurnitureOrientation.map(quaternion, Direction.NORTH)));
    }
}
