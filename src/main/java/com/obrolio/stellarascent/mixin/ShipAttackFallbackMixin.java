/*
 * Swaps Minecraft's current hit result for a ship hit for the duration of startAttack and
 * continueAttack, then puts the old hit back on return. select runs at method head and restore at
 * return. The two fields carry the saved hit between them on the same Minecraft instance.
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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * During an attack, swaps the current hit result for a ship hit unless vanilla
 * already hit something nearer, and restores the original hit afterwards.
 */
@Mixin(Minecraft.class)
public abstract class ShipAttackFallbackMixin {

    /**
     * The hit result saved by select; it may itself be null.
     */
    @Unique private HitResult stellarAscent$oldHit;
    /**
     * Marks that a swap happened, so restore can tell a saved null hit apart from no swap at all.
     */
    @Unique private boolean stellarAscent$replaced;

    @Inject(method = "startAttack", at = @At("HEAD"))
    private void stellarAscent$startSelect(CallbackInfoReturnable<Boolean> cir) {
        select();
    }

    @Inject(method = "startAttack", at = @At("RETURN"))
    private void stellarAscent$startRestore(CallbackInfoReturnable<Boolean> cir) {
        restore();
    }

    @Inject(method = "continueAttack", at = @At("HEAD"))
    private void stellarAscent$continueSelect(boolean held, CallbackInfo ci) {
        select();
    }

    @Inject(method = "continueAttack", at = @At("RETURN"))
    private void stellarAscent$continueRestore(boolean held, CallbackInfo ci) {
        restore();
    }

    @Unique
    private void select() {
        final Minecraft minecraft = (Minecraft) (Object) this;
        final LocalPlayer player = minecraft.player;
        // Skips the swap with no player, level or game mode, or while a screen is open; restore
        // then does nothing.
        if (player == null || minecraft.level == null || minecraft.gameMode == null
                || minecraft.screen != null) return;

        final Camera camera = minecraft.gameRenderer.getMainCamera();
        PlanetPickRay ray = ((PlanetCameraRayAccess) camera).stellarAscent$pickRay();
        if (ray == null) ray = new PlanetPickRay(camera.getPosition(), player.getLookAngle());
        // Reach is the interaction range plus one, with a floor of 6; a range of 4.5 gives 6.0.
        final ShipClientRay.Hit ship = ShipClientRay.trace(player, ray,
                Math.max(6.0, player.blockInteractionRange() + 1.0));
        if (ship == null) return;
        final HitResult existing = minecraft.hitResult;
        // A non-miss vanilla hit that is nearer than the ship by more than 0.0001 keeps vanilla's
        // target.
        if (existing != null && existing.getType() != HitResult.Type.MISS
                && ray.eye().distanceTo(existing.getLocation()) < ship.distance() - 0.0001) {
            return;
        }
        stellarAscent$oldHit = minecraft.hitResult;
        minecraft.hitResult = ship.result();
        stellarAscent$replaced = true;
    }

    @Unique
    private void restore() {
        // Restoring only after a swap leaves hitResult untouched on attacks where select made no
        // change.
        if (!stellarAscent$replaced) return;
        ((Minecraft) (Object) this).hitResult = stellarAscent$oldHit;
        stellarAscent$oldHit = null;
        stellarAscent$replaced = false;
    }
}
