/*
 * Cancels vanilla server-side travel for a player whose movement is driven by seam motion, an
 * active spacewalk or planet zero gravity; any one of the three is enough.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.network.SeamMotionPacket;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;

import gravitychanger.api.GravityChangerAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips vanilla server-side travel while seam motion, a spacewalk, or zero planet gravity owns the
 * player's movement.
 */
@Mixin(ServerPlayer.class)
public abstract class SpacewalkServerTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$singleInertialIntegrator(Vec3 input, CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (SeamMotionPacket.active(player) || HugeSpacewalk.active(player)
                || stellarAscent$planetZeroGravity(player)) {
            ci.cancel();
        }
    }

    private static boolean stellarAscent$planetZeroGravity(ServerPlayer p) {
        // Zero gravity counts only when the player is not in transit, not in a vehicle and not
        // sleeping, with a strength at or below 1.0e-6 taken as zero; a strength of 5.0e-7 cancels
        // travel, while 1.0e-5 does not.
        return !UniverseTravel.transit(p) && !p.isPassenger() && !p.isSleeping()
                && GravityChangerAPI.getGravityStrength(p) <= 1.0e-6D;
    }
}
