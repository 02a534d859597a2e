/*
 * Extends the player's reach checks for blocks and entities with two HEAD injections on Player
 * that can force a true result but never a false one. Block reach passes when CabinInteraction
 * authorizes the position or when its own reach test succeeds. Entity reach is measured from the
 * cabin view's eye instead of the player's body. If neither hook sets a value, vanilla's check
 * runs unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CabinInteraction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, priority = 2100)
public abstract class CabinReachMixin {
    @Inject(method = "canInteractWithBlock", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$localBlockReach(BlockPos pos, double padding, CallbackInfoReturnable<Boolean> callback) {
        Player player = (Player)(Object)this;
        // Authorization wins outright, and the early return skips the reach test.
        if (CabinInteraction.authorized(player, pos)) {
            callback.setReturnValue(true);
            return;
        }
        if (CabinInteraction.canReach(player, pos, padding)) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "canInteractWithEntity(Lnet/minecraft/world/phys/AABB;D)Z", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$localSeatReach(AABB target, double padding, CallbackInfoReturnable<Boolean> callback) {
        Player player = (Player)(Object)this;
        CabinInteraction.View view = CabinInteraction.view(player);
        // Both sides are squared distances. With range 3 and padding 1, a target passes when it is
        // within 16 squared, that is 4 blocks of the eye.
        if (view != null && view.ship() != null
                && target.distanceToSqr(view.eye()) < Math.pow(player.entityInteractionRange() + padding, 2.0))
            callback.setReturnValue(true);
    }
}
