/*
 * Aims the arm holding an in-use telescope at a grip point that is fixed relative to the head. It
 * runs after the humanoid setupAnim has set all rotations. It computes that point relative to the
 * arm's pivot and overwrites the arm's rotations.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Humanoid rig pose for holding the telescope up to the eye.
 */
@Mixin(HumanoidModel.class)
public abstract class TelescopeArmPoseMixin {
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;
    @Shadow @Final public ModelPart head;

    /**
     * The item layer renders from the arm component; holding the grip in eye
     * space makes the arm compensate for the head's own rotation.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void stellar$hold(LivingEntity entity, float stride, float amount,
                              float age, float yaw, float pitch, CallbackInfo ci) {
        if (!entity.isUsingItem() || !entity.getUseItem().is(ModItems.TELESCOPE.get())) return;
        // The right arm is chosen when main arm and used hand agree: a right-handed player using
        // the main hand, or a left-handed player using the off hand.
        boolean right = (entity.getMainArm() == HumanoidArm.RIGHT)
                == (entity.getUsedItemHand() == InteractionHand.MAIN_HAND);
        ModelPart arm = right ? rightArm : leftArm;
        // The grip offset is mirrored by side and rotated by the head's angles. It is then shifted
        // by the head pivot minus the arm pivot, divided by 16 to turn model pixels into the
        // offset's units.
        Vector3f grip = new Vector3f(right ? -0.09765625F : 0.09765625F,
                -0.03515625F, -0.5488281F)
                .rotate(new Quaternionf().rotationZYX(head.zRot, head.yRot, head.xRot))
                .add((head.x - arm.x) / 16.0F, (head.y - arm.y) / 16.0F,
                        (head.z - arm.z) / 16.0F);
        float length = grip.length();
        // A near-zero vector has no usable direction, so the pose from setupAnim is kept.
        if (length < 0.01F) return;
        // Pitch comes from acos of y over length, clamped so rounding just past ±1 cannot give
        // NaN. A ratio of 1 gives xRot 0, and a ratio of 0 gives -π/2.
        arm.xRot = -(float) Math.acos(Math.clamp(grip.y / length, -1.0F, 1.0F));
        // Yaw turns the arm toward the grip's horizontal direction. Roll is zeroed so no roll from
        // the earlier animation remains.
        arm.yRot = (float) Math.atan2(-grip.x, -grip.z);
        arm.zRot = 0.0F;
    }
}
