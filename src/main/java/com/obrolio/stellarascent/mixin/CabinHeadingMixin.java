/*
 * Replaces the first float argument of tickHeadTurn, the body yaw target, with the view yaw for a
 * cabin player who is not floating, so the body lines up with the look direction; every other
 * entity keeps the vanilla target.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Turns a non-floating cabin player's body toward their view yaw. */
@Mixin(LivingEntity.class)
public abstract class CabinHeadingMixin {

    @ModifyVariable(method = "tickHeadTurn", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private float stellar$cabinHeading(float target) {
        // A floating cabin player takes this path untouched and keeps the vanilla target.
        if ((Object) this instanceof Player p && ClientSpacewalk.cabin(p) && !ClientSpacewalk.floating(p))
            return p.getYRot();
        return target;
    }
}
