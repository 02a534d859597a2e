/*
 * Wraps the client's use-item-on-block call so that Sable's tracking sub-level on the player
 * points at the body under the click during the call. The previous value is restored afterwards.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.HandPush;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

/**
 * While the client uses an item on a block, points Sable's movement tracker at
 * the sub-level under the click and restores the previous one afterwards.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class ShipInteractionClientMixin {

    @WrapMethod(method = "useItemOn")
    private InteractionResult stellarAscent$useOnShip(final LocalPlayer player,
                                                      final InteractionHand hand,
                                                      final BlockHitResult hit,
                                                      final Operation<InteractionResult> original) {
        // Looks for the body first at the exact hit location, then at the hit block position, then
        // through HandPush; the first non-null result wins.
        SubLevel body = Sable.HELPER.getContaining(player.level(), hit.getLocation());
        if (body == null) body = Sable.HELPER.getContaining(player.level(), hit.getBlockPos());
        if (body == null) body = HandPush.body(player.level(), hit.getBlockPos());
        final EntityMovementExtension ext = (EntityMovementExtension) player;
        final SubLevel old = ext.sable$getTrackingSubLevel();
        // When no body is found, tracking is left as it was, and restoring the old value in
        // finally is then a no-op.
        if (body != null) ext.sable$setTrackingSubLevel(body);
        try {
            return original.call(player, hand, hit);
        } finally {
            // Restoring in finally keeps the previous tracking sub-level even if the original call
            // throws.
            ext.sable$setTrackingSubLevel(old);
        }
    }
}
