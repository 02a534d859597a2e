/*
 * Runs CelestialPortals.tick for every portal entity of the optional portal mod once the portal's
 * own tick has finished.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.portal.CelestialPortals;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.portal.Portal", remap = false)
public abstract class CelestialPortalTickMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void stellarAscent$celestial(CallbackInfo information) {
        // The TAIL injection means the hook sees the portal's state after its own tick logic has
        // run.
        CelestialPortals.tick((Entity)(Object)this);
    }
}
