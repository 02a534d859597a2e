/*
 * Stops the limb-swing animation of players that ClientSpacewalk reports as floating, and does so
 * only on the client side.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class CabinWalkAnimationMixin {
    @Inject(method = "calculateEntityAnimation", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$clearFloatingWalk(boolean onGround, CallbackInfo callback) {
        LivingEntity entity = (LivingEntity)(Object)this;
        // Server-side entities and non-player entities fall through to the vanilla calculation.
        if (entity.level().isClientSide && entity instanceof Player player
                && ClientSpacewalk.floating(player)) {
            // Zeroing the speed and then updating with zero movement leaves the stride stopped.
            // Cancelling then skips the vanilla calculation, which would otherwise rebuild a
            // stride from the player's motion.
            player.walkAnimation.setSpeed(0.0F);
            player.walkAnimation.update(0.0F, 1.0F);
            callback.cancel();
        }
    }
}
