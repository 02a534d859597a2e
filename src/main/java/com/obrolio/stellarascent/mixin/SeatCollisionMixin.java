/*
 * After Create's SeatBlock computes its collision shape, the shape is passed through
 * FurnitureOrientation.shape with the block state, and the result becomes the returned shape.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.FurnitureOrientation;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adapts the seat's collision shape to its furniture orientation. */
@Mixin(value = SeatBlock.class, remap = false)
public abstract class SeatCollisionMixin {
    @Inject(method = "getCollisionShape", at = @At("RETURN"), cancellable = true)
    private void shape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context,
                       CallbackInfoReturnable<VoxelShape> callback) {
        // The original shape is the input, so FurnitureOrientation decides how, or whether, the
        // returned shape differs.
        callback.setReturnValue(FurnitureOrientation.shape(state, callback.getReturnValue()));
    }
}
