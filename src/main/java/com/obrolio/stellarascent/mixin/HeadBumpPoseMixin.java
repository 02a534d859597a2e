/*
 * Changes how a player's fit check for a pose works. The whole check runs inside a
 * NativeFluidScope, and players in a cabin may always stand or crouch. A player standing upright
 * is kept standing.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.NativeFluidScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class HeadBumpPoseMixin {
    /**
     * The scope is entered before the check and left in finally with the entity enter returned, so
     * the previous scope is restored even if the check throws.
     */
    @WrapMethod(method = "canPlayerFitWithinBlocksAndEntitiesWhen")
    private boolean stellar$currentPoseTerrain(Pose pose, Operation<Boolean> operation) {
        Entity entity = NativeFluidScope.enter((Player) (Object) this);
        try {
            return operation.call(pose);
        } finally {
            NativeFluidScope.leave(entity);
        }
    }

    @Inject(method = "canPlayerFitWithinBlocksAndEntitiesWhen", at = @At("HEAD"), cancellable = true)
    private void stellar$keepStanding(Pose pose, CallbackInfoReturnable<Boolean> callback) {
        Player self = (Player) (Object) this;
        // The client uses ClientSpacewalk; on the server only a ServerPlayer can be in a cabin, so
        // any other player counts as outside.
        boolean cabin = self.level().isClientSide ? ClientSpacewalk.cabin(self)
            : self instanceof ServerPlayer server && HugeSpacewalk.cabin(server);
        // Inside a cabin standing and crouching always fit, while swimming or other poses still
        // get the normal collision test.
        if (cabin && (pose == Pose.STANDING || pose == Pose.CROUCHING)) {
            callback.setReturnValue(true);
            return;
        }

        // Sneaking, swimming, fall flying or sleeping each skip this shortcut and leave the answer
        // to the normal collision test.
        if (pose == Pose.STANDING && self.getPose() == Pose.STANDING && !self.isShiftKeyDown()
                && !self.isSwimming() && !self.isFallFlying() && !self.isSleeping()) {
            // A player already standing upright is always treated as fitting while standing.
            callback.setReturnValue(true);
        }
    }
}
