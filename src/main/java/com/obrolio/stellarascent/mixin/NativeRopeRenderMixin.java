/*
 * Cancels the rope strand renderer's normal render for strands that NativeRopeRenderer.nativeRope
 * accepts, or whose start attachment SpaceEquipmentClient.playerRope accepts, so the default
 * renderer draws nothing for them.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeRopeRenderer;
import com.obrolio.stellarascent.client.SpaceEquipmentClient;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.RopeStrandRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RopeStrandRenderer.class, remap = false)
public abstract class NativeRopeRenderMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$scenePass(SmartBlockEntity be, RopeStrandHolderBehavior holder, float partial, PoseStack pose, MultiBufferSource buffers, CallbackInfo ci) {
        // A holder with no client strand is never cancelled. nativeRope is tested first, so
        // playerRope is only consulted when nativeRope returns false.
        if (holder.getClientStrand() != null && (NativeRopeRenderer.nativeRope(holder.getClientStrand()) || SpaceEquipmentClient.playerRope(holder.getClientStrand().startAttachment))) ci.cancel();
    }
}
