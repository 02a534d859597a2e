/*
 * Wraps the physics pipeline's chunk-section addition so that each section is added inside a bake
 * scope opened from the level, the section, its coordinates and the obstruction flag. The native
 * addChunk call made during that addition is first passed to NativeLiquidColliderBake.observe with
 * the same arguments, and then runs unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.ColliderBakeScope;
import com.obrolio.stellarascent.physics.NativeLiquidColliderBake;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class NativeLiquidColliderBakeMixin {

    @Shadow @Final private ServerLevel level;

    @WrapMethod(method = "handleChunkSectionAddition")
    private void stellarAscent$sectionProvenance(
            LevelChunkSection section, int sectionX, int sectionY, int sectionZ, boolean hasObstructedChunks,
            Operation<Void> original) {
        // begin runs before the original addition. The inner finally calls complete before
        // try-with-resources closes the scope, so completion always comes before close, even when
        // the original method throws.
        try (ColliderBakeScope ignored = NativeLiquidColliderBake.begin(
                level, section, sectionX, sectionY, sectionZ, hasObstructedChunks)) {
            try { original.call(section, sectionX, sectionY, sectionZ, hasObstructedChunks); }
            finally { NativeLiquidColliderBake.complete(ignored); }
        }
    }

    @WrapOperation(
            method = "handleChunkSectionAddition",
            at = @At(value = "INVOKE",
                     target = "Ldev/ryanhcode/sable/physics/impl/rapier/Rapier3D;addChunk(JIII[IZI)V"
            )
    )
    private void stellarAscent$compareNativeUpload(
            long scene, int x, int y, int z, int[] shape, boolean active, int friction,
            Operation<Void> original, @Local(argsOnly = true) LevelChunkSection section) {
        // The section is taken from the enclosing method's own arguments through @Local, which
        // pairs this native upload with the section being added. The upload's arguments reach
        // observe untouched and are then passed on to the real call.
        NativeLiquidColliderBake.observe(section, scene, x, y, z, shape, active, friction);
        original.call(scene, x, y, z, shape, active, friction);
    }
}
