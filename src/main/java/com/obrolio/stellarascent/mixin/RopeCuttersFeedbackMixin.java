/*
 * Brackets the rope holder's destroyRope call. The head records whether a strand was owned, and
 * the tail sends confirmation feedback to the player only if that strand is now gone.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.oxygen.RopeCutFeedback;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public abstract class RopeCuttersFeedbackMixin {
    @Unique
    private boolean stellar$hadRope;

    @Inject(method = "destroyRope", at = @At("HEAD"))
    private void stellar$before(ServerPlayer player, Vec3 position, boolean popOff, CallbackInfo ci) {
        // This snapshot is taken before the original removal runs; the field carries it to the
        // TAIL injector of the same call.
        stellar$hadRope = ((RopeStrandHolderBehavior)(Object)this).getOwnedStrand() != null;
    }

    @Inject(method = "destroyRope", at = @At("TAIL"))
    private void stellar$after(ServerPlayer player, Vec3 position, boolean popOff, CallbackInfo ci) {
        // Nothing is sent when there is no player, when nothing was owned before, or when a strand
        // is still owned afterwards.
        if (stellar$hadRope && player != null
                && ((RopeStrandHolderBehavior)(Object)this).getOwnedStrand() == null) {
            RopeCutFeedback.confirmed(player);
        }
        // Reset so a later call cannot see this call's snapshot.
        stellar$hadRope = false;
    }
}
