/*
 * After every Entity.move call returns, it hands the moved entity to PlanetSeamCarrier.retain.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.PlanetSeamCarrier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class PlanetSeamCarrierMixin {
    /**
     * Injecting at RETURN means retain sees the position that move settled on, after any collision
     * adjustment.
     */
    @Inject(method = "move", at = @At("RETURN"))
    private void stellarAscent$retainSeam(
            final MoverType type, final Vec3 movement, final CallbackInfo callback) {
        PlanetSeamCarrier.retain((Entity) (Object) this);
    }
}
