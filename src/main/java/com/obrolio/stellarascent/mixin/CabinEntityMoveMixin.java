/*
 * Lets cabin forces take over Entity.move at its head: when CabinEntityForces.move returns true
 * the vanilla move is skipped, otherwise vanilla movement runs with the same motion.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CabinEntityForces;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, priority = 3000)
public abstract class CabinEntityMoveMixin {

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void cabin(MoverType type, Vec3 motion, CallbackInfo ci) {
        // The move type is ignored; only the entity and the requested motion are passed on.
        if (CabinEntityForces.move((Entity) (Object) this, motion)) ci.cancel();
    }
}
