/*
 * Wraps bed block-entity rendering so that a bed on any face other than TOP is drawn rotated by
 * that face's basis from FaceTransforms. The rotation is about the block's centre, and TOP beds
 * render unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.FaceTransforms;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BedRenderer;
import net.minecraft.world.level.block.entity.BedBlockEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(BedRenderer.class)
public abstract class BedRendererGravityMixin {
    @WrapMethod(method = "render(Lnet/minecraft/world/level/block/entity/BedBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V")
    private void stellarAscent$render(BedBlockEntity block, float partial, PoseStack pose, MultiBufferSource source,
                                      int light, int overlay, Operation<Void> original) {
        // A bed with no level is treated as TOP and drawn without rotation.
        PhysicalCube.Face face = block.getLevel() == null ? PhysicalCube.Face.TOP : PlanetBlockCoordinates.face(block.getLevel(), block.getBlockPos());
        if (face == PhysicalCube.Face.TOP) { original.call(block, partial, pose, source, light, overlay); return; }
        pose.pushPose();
        // try/finally keeps the pose stack balanced even if the original render throws.
        try {
            // Moving to the centre, rotating, then moving back turns the model about (0.5, 0.5,
            // 0.5), so it stays inside its own block cell.
            pose.translate(.5, .5, .5);
            pose.mulPose(FaceTransforms.basis(face).rotation());
            pose.translate(-.5, -.5, -.5);
            original.call(block, partial, pose, source, light, overlay);
        } finally { pose.popPose(); }
    }
}
