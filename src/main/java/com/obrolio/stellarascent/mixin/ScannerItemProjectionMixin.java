/*
 * Two hooks on ItemRenderer feed ScannerProjectionClient. Model lookup records which entity holds
 * each stack. Rendering draws the scanner projection just before the pose is popped, so the item's
 * transform is still on the PoseStack. The owner is recorded when the model is looked up, ahead of
 * the render call that uses it.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ScannerProjectionClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Records which entity holds a scanner and renders its projection before the item's pose is popped. */
@Mixin(ItemRenderer.class)
public abstract class ScannerItemProjectionMixin {

    @Inject(method = "getModel", at = @At("HEAD"))
    private void stellar$operator(ItemStack stack, Level level, LivingEntity entity, int seed,
                                  CallbackInfoReturnable<BakedModel> callback) {
        // The entity passed to getModel is recorded against the stack, so the later render hook,
        // which receives no entity, can find its holder.
        ScannerProjectionClient.owner(stack, entity);
    }

    /**
     * No ordinal is given, so the hook runs before every popPose call in render, and the
     * projection render is invoked at each one.
     */
    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;popPose()V"))
    private void stellar$project(ItemStack stack, ItemDisplayContext display, boolean left, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay, BakedModel model,
                                 CallbackInfo callback) {
        ScannerProjectionClient.render(stack, display, pose, buffers);
    }
}
