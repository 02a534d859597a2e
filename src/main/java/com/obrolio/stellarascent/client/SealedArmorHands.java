/*
 * Replaces the first-person arm with sealed-suit sleeves when the chest slot holds a space jetpack
 * or the sealed chestplate and the player is visible. A shared SealedArmorModel supplies the arm
 * parts, and SealedArmorModel.arm draws the sleeve boxes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/** Renders sealed-suit sleeves over the first-person arm when a jetpack or sealed chestplate is worn. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SealedArmorHands {
    private static final SealedArmorModel MODEL = new SealedArmorModel();

    @SubscribeEvent
    public static void render(RenderArmEvent event) {
        ItemStack stack = event.getPlayer().getItemBySlot(EquipmentSlot.CHEST);
        // && binds tighter than ||, so an invisible player is skipped whatever the item.
        if (!(stack.getItem() instanceof SpaceJetpack) && !stack.is(OxygenContent.SEALED_CHESTPLATE.get())
                || event.getPlayer().isInvisible()) {
            return;
        }
        boolean left = event.getArm() == HumanoidArm.LEFT;
        ModelPart arm = left ? MODEL.leftArm : MODEL.rightArm;
        // The model is shared, so resetPose clears any pose left by an earlier render; visible is
        // forced on because arm skips hidden parts.
        arm.resetPose();
        arm.visible = true;
        // -1 (opaque white, no tint) when the stack is undyed.
        int color = DyedItemColor.getOrDefault(stack, -1);
        SealedArmorModel.arm(arm, left, event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), OverlayTexture.NO_OVERLAY, color, stack.hasFoil());
        // Cancelling stops the default arm from also rendering.
        event.setCanceled(true);
    }
}
