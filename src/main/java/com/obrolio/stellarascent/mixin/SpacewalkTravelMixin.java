/*
 * Picks, at the head of each player travel call on either side, which movement model moves the
 * player this tick. A server player in a cabin is held still. Otherwise input is captured, vanilla
 * planets fall back to normal gravity, wind is applied, and three flight handlers are tried in
 * turn. A handler that returns true cancels vanilla travel; if none does, gravity is restored and
 * planet thrust runs before vanilla travel.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.CreativeFlightControl;
import com.obrolio.stellarascent.client.PlanetZeroGravityFlight;
import com.obrolio.stellarascent.client.PlayerWind;
import com.obrolio.stellarascent.client.SeamFlight;
import com.obrolio.stellarascent.client.SpaceEquipmentClient;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A server-side cabin pins the player in place. Otherwise the flight modes are tried in order; the
 * first that handles travel cancels vanilla, and if none does, planet gravity is restored before
 * the thrust pack acts.
 */
@Mixin(value = Player.class, priority = 1100)
public abstract class SpacewalkTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$inertialSpacewalk(Vec3 input, CallbackInfo ci) {
        if (!((Player) (Object) this).level().isClientSide && (Object) this instanceof ServerPlayer server
                && HugeSpacewalk.cabin(server)) {
            // Zeroing velocity, gravity and fall distance keeps the pinned player from building up
            // motion or a fall.
            server.setDeltaMovement(Vec3.ZERO);
            server.setNoGravity(true);
            server.fallDistance = 0.0F;
            ci.cancel();
            return;
        }
        CreativeFlightControl.capture((Player) (Object) this, input);
        if (CreativeFlightControl.vanillaPlanet((Player) (Object) this)) {
            PlanetZeroGravityFlight.resumeGravity((Player) (Object) this);
            // Returning without cancelling lets vanilla travel run.
            return;
        }
        PlayerWind.apply((Player) (Object) this);
        // The && chain short-circuits, so once a handler returns true the later handlers are not
        // called.
        if (!SeamFlight.travel((Player) (Object) this, input)
                && !PlanetZeroGravityFlight.travel((Player) (Object) this, input)
                && !ClientSpacewalk.travel((Player) (Object) this, input)) {
            PlanetZeroGravityFlight.resumeGravity((Player) (Object) this);
            SpaceEquipmentClient.planetThrust((Player) (Object) this, input);
        } else {
            ci.cancel();
        }
    }

}
