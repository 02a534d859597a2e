/*
 * When DoubleBlockCombiner steps from one half of a double block to the other, the direction is
 * remapped through PlanetBlockCoordinates.map for beds only, using the level and origin position.
 * Other double blocks such as chests keep the original direction.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoubleBlockCombiner;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DoubleBlockCombiner.class)
public abstract class BedCombinerGravityMixin {
    @WrapOperation(method = "combineWithNeigbour", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;relative(Lnet/minecraft/core/Direction;)Lnet/minecraft/core/BlockPos;"))
    private static BlockPos stellarAscent$pairedLight(BlockPos origin, Direction normal, Operation<BlockPos> original,
                                                      @Local(argsOnly = true) LevelAccessor level,
                                                      @Local(argsOnly = true) BlockState inspected) {
        // The block state passed into combineWithNeigbour decides the case; only BedBlock states
        // are remapped, and the remapped direction still goes through the original relative call.
        return original.call(origin, inspected.getBlock() instanceof BedBlock ? PlanetBlockCoordinates.map(level, origin, normal) : normal);
    }
}
