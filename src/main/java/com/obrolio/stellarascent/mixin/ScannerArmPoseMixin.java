/*
 * After the vanilla humanoid pose is set up, each hand whose item has a positive aim weight from
 * ScannerProjectionClient blends its arm toward the head's pitch and yaw. A weight of 0 leaves the
 * pose unchanged and a weight of 1 fully replaces it. Both hands are handled independently, so two
 * scanners move both arms.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ScannerProjectionClient;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Swings the arm holding a scanner toward the head's view direction by the scanner's aim weight. */
@Mixin(HumanoidModel.class)
public abstract class ScannerArmPoseMixin {
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;
    @Shadow @Final public ModelPart head;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void stellar$aim(LivingEntity entity, float stride, float amount, float age, float yaw, float pitch,
                             CallbackInfo callback) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = entity.getItemInHand(hand);
            float weight = ScannerProjectionClient.aimWeight(entity, stack);
            if (weight <= 0F) continue;
            // Picks the model arm for this hand. For a left-handed entity, the main hand gives
            // false == true, which is false, so it uses the left arm; the off hand uses the right
            // arm.
            boolean right = (entity.getMainArm() == HumanoidArm.RIGHT) == (hand == InteractionHand.MAIN_HAND);
            ModelPart arm = right ? rightArm : leftArm;
            // The pitch target is head pitch minus a quarter turn, so the arm points along the
            // view. With weight 0.5 and both angles at 0, xRot becomes -π/4 ≈ -0.785.
            arm.xRot += ((head.xRot - Mth.HALF_PI) - arm.xRot) * weight;
            arm.yRot += (head.yRot - arm.yRot) * weight;
            // Roll is scaled toward zero by the same weight.
            arm.zRot *= 1F - weight;
        }
    }
}
