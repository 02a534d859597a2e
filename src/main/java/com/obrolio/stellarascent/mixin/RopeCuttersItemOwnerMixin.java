/*
 * Before ItemRenderer.getModel picks a baked model, passes the stack and its owning entity to
 * RopeCuttersClient. The model lookup and its return value are left unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.RopeCuttersClient;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemRenderer.class)
public abstract class RopeCuttersItemOwnerMixin {
    @Inject(
            method = "getModel",
            at = @At("HEAD")
    )
    private void stellar$owner(
            ItemStack stack,
            Level level,
            LivingEntity owner,
            int seed,
            CallbackInfoReturnable<BakedModel> cir
    ) {
        // Runs at HEAD, so RopeCuttersClient is told about the owner before the model for this
        // stack is chosen.
        RopeCuttersClient.owner(stack, owner);
    }
}
