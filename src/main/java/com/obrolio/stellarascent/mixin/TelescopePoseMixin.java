/*
 * Replaces the player's held-item layer rendering for the telescope stack currently in use. It
 * draws that stack in the HEAD display context from the head's transform and cancels the arm-based
 * path. Other items, and a telescope not being used, render normally. An optional validation hook,
 * switched on by the stellarascent.hugeClientTelescopePose system property, receives the final
 * pose and the bare head frame.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.TelescopePoseValidation;
import com.obrolio.stellarascent.world.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.PlayerItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the telescope is in use, the item is rendered from the <em>head</em>'s
 * transform instead of the arm's, so it stays locked to the eye, then offset
 * to the eyepiece.
 */
@Mixin(PlayerItemInHandLayer.class)
public abstract class TelescopePoseMixin extends ItemInHandLayer<Player, PlayerModel<Player>> {
    @Shadow @Final private ItemInHandRenderer itemInHandRenderer;

    /**
     * Present only to satisfy the extends clause; Mixin does not merge this constructor into the
     * target.
     */
    protected TelescopePoseMixin(RenderLayerParent<Player, PlayerModel<Player>> parent, ItemInHandRenderer items) {
        super(parent, items);
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void stellar$eye(LivingEntity entity, ItemStack stack, ItemDisplayContext context, HumanoidArm arm, PoseStack pose, MultiBufferSource buffers, int light, CallbackInfo ci) {
        // The identity check against getUseItem means only the stack actually being used is
        // redrawn, not a second telescope in the other hand.
        if (!stack.is(ModItems.TELESCOPE.get()) || !entity.isUsingItem() || entity.getUseItem() != stack) return;

        pose.pushPose();
        ModelPart head = getParentModel().getHead();
        head.translateAndRotate(pose);
        // The matrix is copied after the head transform alone, before the head-layer and eyepiece
        // offsets, so validation can compare the final pose against the head.
        Matrix4f headFrame = new Matrix4f(pose.last().pose());
        // Head-layer offset, then sideways toward the held arm and a touch
        // down to the eyepiece.
        CustomHeadLayer.translateToHead(pose, false);
        // The shift is 2.5 pixels toward the held arm's side and 1/16 block along -y.
        pose.translate((arm == HumanoidArm.LEFT ? -2.5 : 2.5) / 16.0, -0.0625, 0.0);
        if (Boolean.getBoolean("stellarascent.hugeClientTelescopePose")) {
            TelescopePoseValidation.checkAttachment(entity, stack, arm, pose, headFrame);
        }
        // The push and pop bracket every change, so later layers see the pose as it was.
        // Cancelling skips the arm-based render, which would otherwise draw a second telescope.
        itemInHandRenderer.renderItem(entity, stack, ItemDisplayContext.HEAD, false, pose, buffers, light);
        pose.popPose();
        ci.cancel();
    }
}
