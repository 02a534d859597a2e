/*
 * Redirects the client's start and continue block-breaking calls onto a ship block when a ray
 * through the ship hits one. A nearer vanilla hit wins unless the player is spacewalking or in
 * passive space contact. When a ship target is found, the original method receives the ship hit's
 * position and face instead of the supplied ones. It runs while Sable's tracking sub-level on the
 * player temporarily points at that ship. When no ship target is found, the original call goes
 * through unchanged.
 */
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

import java.util.function.BooleanSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Re-traces the ship before block destruction starts or continues and, if a
 * ship is hit, destroys the ship block while the player tracks that ship.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class ShipAttackDirectMixin {

    @WrapMethod(method = "startDestroyBlock")
    private boolean stellarAscent$startDestroy(final BlockPos supplied, final Direction face,
                                               final Operation<Boolean> original) {
        final ShipTarget target = stellarAscent$target(supplied);
        if (target == null) return original.call(supplied, face);
        // The supplied position and face are discarded in favour of the ship hit.
        return stellarAscent$withTracking(target.body(), () -> original.call(
                target.hit().getBlockPos(), target.hit().getDirection()));
    }

    @WrapMethod(method = "continueDestroyBlock")
    private boolean stellarAscent$continueDestroy(final BlockPos supplied, final Direction face,
                                                  final Operation<Boolean> original) {
        final ShipTarget target = stellarAscent$target(supplied);
        if (target == null) return original.call(supplied, face);
        return stellarAscent$withTracking(target.body(), () -> original.call(
                target.hit().getBlockPos(), target.hit().getDirection()));
    }

    /**
     * Returns null when there is no player, level or game mode, when a screen is open, when the
     * ray hits no ship, or when vanilla hit something nearer. The supplied position is not
     * consulted.
     */
    private static ShipTarget stellarAscent$target(final BlockPos supplied) {
        final Minecraft minecraft = Minecraft.getInstance();
        final LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || minecraft.gameMode == null
                || minecraft.screen != null) return null;

        final Camera camera = minecraft.gameRenderer.getMainCamera();
        PlanetPickRay ray = ((PlanetCameraRayAccess) camera).stellarAscent$pickRay();
        // Falls back to a ray from the camera position along the player's look direction when the
        // camera has no stored pick ray.
        if (ray == null) {
            ray = new PlanetPickRay(camera.getPosition(), player.getLookAngle());
        }
        final ShipClientRay.Hit ship = ShipClientRay.trace(player, ray,
                Math.max(6.0, player.blockInteractionRange() + 1.0));
        if (ship == null) return null;

        // During spacewalk or passive contact, the ship hit is used even if vanilla hit something
        // nearer.
        final boolean cabinTarget = ClientSpacewalk.active(player)
                || PassiveSpaceContact.active(player);
        // The 0.0001 margin means a vanilla hit at the same distance as the ship does not block
        // the ship target.
        if (!cabinTarget && minecraft.hitResult != null
                && minecraft.hitResult.getType() != HitResult.Type.MISS
                && ray.eye().distanceTo(minecraft.hitResult.getLocation())
                < ship.distance() - 0.0001) return null;
        return new ShipTarget(ship.body(), ship.result());
    }

    private static boolean stellarAscent$withTracking(final SubLevel body, final BooleanSupplier action) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Without a player, the action runs with no tracking change.
        if (minecraft.player == null) return action.getAsBoolean();
        final EntityMovementExtension ext = (EntityMovementExtension) minecraft.player;
        final SubLevel old = ext.sable$getTrackingSubLevel();
        ext.sable$setTrackingSubLevel(body);
        // The previous tracking sub-level is restored in finally, so an exception from the
        // original call cannot leave the player tracking the ship.
        try {
            return action.getAsBoolean();
        } finally {
            ext.sable$setTrackingSubLevel(old);
        }
    }

    private record ShipTarget(SubLevel body, BlockHitResult hit) {}
}
