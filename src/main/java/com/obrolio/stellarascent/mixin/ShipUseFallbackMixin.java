/*
 * Around each startUseItem call, swaps the crosshair hit for a ship hit and then puts it back. The
 * HEAD hook traces ShipClientRay from the camera's pick ray, or from the camera position along the
 * look angle when there is none. It stores the old hit and a flag in the two fields, and the
 * RETURN hook restores the old hit only when that flag is set.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.PlanetCameraRayAccess;
import com.obrolio.stellarascent.client.PlanetPickRay;
import com.obrolio.stellarascent.client.ShipClientRay;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Temporarily replaces the crosshair hit with a ship hit while an item use starts. */
@Mixin(Minecraft.class)
public abstract class ShipUseFallbackMixin {

    @Unique private HitResult stellarAscent$oldHit;
    @Unique private boolean stellarAscent$replaced;

    @Inject(method = "startUseItem", at = @At("HEAD"))
    private void stellarAscent$select(CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.gameMode == null || mc.screen != null) return;

        Camera camera = mc.gameRenderer.getMainCamera();
        PlanetPickRay ray = ((PlanetCameraRayAccess) camera).stellarAscent$pickRay();
        if (ray == null) ray = new PlanetPickRay(camera.getPosition(), p.getLookAngle());
        // Reach is at least six: an interaction range of 4.5 gives 6.0, and a range of 5.5 gives
        // 6.5.
        double reach = Math.max(6.0, p.blockInteractionRange() + 1.0);
        ShipClientRay.Hit ship = ShipClientRay.trace(p, ray, reach);
        if (ship == null) return;
        // A crosshair hit must be nearer by more than 1.0e-4 to win: at 3.0 it beats a ship at
        // 3.2, but a ship at 3.00005 takes over.
        if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS
                && ray.eye().distanceTo(mc.hitResult.getLocation()) < ship.distance() - 1.0e-4) return;

        // Swap in the ship hit for this call only; it is restored on return.
        stellarAscent$oldHit = mc.hitResult;
        mc.hitResult = ship.result();
        stellarAscent$replaced = true;
    }

    @Inject(method = "startUseItem", at = @At("RETURN"))
    private void stellarAscent$restore(CallbackInfo ci) {
        if (!stellarAscent$replaced) return;
        Minecraft mc = (Minecraft) (Object) this;
        mc.hitResult = stellarAscent$oldHit;
        stellarAscent$oldHit = null;
        stellarAscent$replaced = false;
    }
}
