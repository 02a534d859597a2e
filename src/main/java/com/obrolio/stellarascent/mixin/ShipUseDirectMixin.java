package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.PlanetCameraRayAccess;
import com.obrolio.stellarascent.client.PlanetPickRay;
import com.obrolio.stellarascent.client.ShipClientRay;
import com.obrolio.stellarascent.physics.PassiveSpaceContact;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Client-side item use on a ship: when the pick ray hits a ship, {@link MultiPlayerGameMode#useItemOn}
 * is called with the ship hit while the player tracks that ship, unless a closer ordinary hit wins.
 * Without a ship hit the original call runs unchanged.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class ShipUseDirectMixin {

    @WrapMethod(method = "useItemOn")
    private InteractionResult stellarAscent$shipUse(LocalPlayer player, InteractionHand hand,
                                                    BlockHitResult supplied, Operation<InteractionResult> original) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, an open screen or no game mode the supplied hit is used as is.
        if (mc.level == null || mc.screen != null || mc.gameMode == null) {
            return original.call(player, hand, supplied);
        }

        Camera camera = mc.gameRenderer.getMainCamera();
        PlanetPickRay ray = ((PlanetCameraRayAccess) camera).stellarAscent$pickRay();
        if (ray == null) ray = new PlanetPickRay(camera.getPosition(), player.getLookAngle());
        // Reach is at least 6 blocks, or one more than the player's interaction range if that is
        // larger.
        double reach = Math.max(6.0, player.blockInteractionRange() + 1.0);
        ShipClientRay.Hit ship = ShipClientRay.trace(player, ray, reach);
        if (ship == null) return original.call(player, hand, supplied);

        // The supplied hit already is the ship hit, or names the same block at practically the same point.
        boolean supplySecond = supplied == ship.result()
                || supplied.getBlockPos().equals(ship.result().getBlockPos())
                && supplied.getLocation().distanceToSqr(ship.result().getLocation()) < 1.0e-8;
        // Outside spacewalk or passive contact, a different hit no farther than the ship keeps the original target.
        boolean cabinTarget = ClientSpacewalk.active(player) || PassiveSpaceContact.active(player);
        // A non-missing ordinary hit within 1.0e-4 of the ship distance keeps the original target,
        // unless it already matches the ship hit.
        if (!cabinTarget
                && !supplySecond
                && supplied.getType() != HitResult.Type.MISS
                && ray.eye().distanceTo(supplied.getLocation()) <= ship.distance() + 1.0e-4) {
            return original.call(player, hand, supplied);
        }

        // Track the hit ship for the duration of the use, then restore the previous tracking.
        SubLevel body = ship.body();
        var movement = (EntityMovementExtension) player;
        SubLevel previous = movement.sable$getTrackingSubLevel();
        movement.sable$setTrackingSubLevel(body);
        try {
            // The use runs with the ship hit and the ship tracked; finally restores tracking even
            // if the use throws.
            return original.call(player, hand, ship.result());
        } finally {
            movement.sable$setTrackingSubLevel(previous);
        }
    }
}
