/*
 * Changes block ray casts in two ways. Rays built with a player entity get a sub-level ignore
 * predicate that also consults NativeSceneIsolation. Any block position that HugeWorldRuntime
 * reports as a scanning camera yields an empty shape. The predicate is installed once, at
 * construction, through Sable's ClipContextExtension, and the shape override is checked on each
 * getBlockShape call.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativeSceneIsolation;

import dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rays cast by players ignore sub-levels that NativeSceneIsolation does not
 * allow for them. Any sub-level predicate already present is kept and
 * chained with that check.
 */
@Mixin(ClipContext.class)
public abstract class NativeScenePickingMixin {

    /**
     * Targets the constructor overload that takes an entity and runs at RETURN, so the context is
     * fully built before its ignore predicate is replaced.
     */
    @Inject(
            method = "<init>" +
                    "(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;" +
                    "Lnet/minecraft/world/level/ClipContext$Block;" +
                    "Lnet/minecraft/world/level/ClipContext$Fluid;" +
                    "Lnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN")
    )
    private void stellarAscent$chartRay(Vec3 from, Vec3 to,
                                        ClipContext.Block shapeType, ClipContext.Fluid fluidType,
                                        Entity entity, CallbackInfo ci) {
        // Non-player entities, including a null entity, keep whatever predicate the context
        // already had.
        if (!(entity instanceof Player)) return;

        ClipContextExtension extension = (ClipContextExtension) this;
        // The existing predicate is captured before it is overwritten, so it is chained rather
        // than lost. A sub-level is ignored if isolation disallows it or the previous predicate
        // matches it. With no previous predicate, only isolation counts.
        Predicate<SubLevel> previous = extension.sable$getSubLevelIgnoring();
        extension.sable$setSubLevelIgnoring(subLevel ->
                !NativeSceneIsolation.allows(entity, subLevel)
                        || (previous != null && previous.test(subLevel)));
    }

    /** Blocks of a scanning camera have no shape, so rays pass through them. */
    @Inject(
            method = "getBlockShape",
            at = @At("HEAD"),
            cancellable = true
    )
    private void stellarAscent$cameraHousing(BlockState state, BlockGetter level, BlockPos pos,
                                             CallbackInfoReturnable<VoxelShape> cir) {
        // Checked per position at HEAD. A match cancels the normal shape lookup, and any other
        // position keeps its real shape.
        if (HugeWorldRuntime.scanningCamera(pos)) cir.setReturnValue(Shapes.empty());
    }
}
