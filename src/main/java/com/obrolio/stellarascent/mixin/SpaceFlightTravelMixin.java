/*
 * Replaces Player.travel when every listed condition holds and otherwise returns early so vanilla
 * travel runs. It builds one tick's displacement from the build-flight direction, the free camera
 * direction or the look angle, times the fly speed. It then caps that displacement, passes it
 * through NativePlayerSweep, and moves the player by the result.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientAsteroidScene;
import com.obrolio.stellarascent.client.ClientBuildFlight;
import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientSpaceState;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.universe.PoweredFlight;
import com.obrolio.stellarascent.world.huge.NativePlayerSweep;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Predictive space drive for the local creative player in the huge world or an
 * asteroid scene. Bounds the displacement attempted in one tick and sweeps it
 * against the world. In an asteroid scene the velocity is then set to the
 * actual post-collision displacement. Other players still use vanilla movement.
 */
@Mixin(Player.class)
public abstract class SpaceFlightTravelMixin {
    /**
     * Cap in blocks on one tick's attempted displacement; a 300-block step is rescaled to length
     * 256 in the same direction.
     */
    private static final double MAX_PREDICTIVE_STEP = 256.0;

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$predictDrive(Vec3 input, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = (Player) (Object) this;
        boolean asteroid = ClientAsteroidScene.active();
        // Each of these cases returns before cancelling: other players, passengers, sleepers,
        // non-creative players, neither huge world nor asteroid scene, or flight disabled.
        if (player != minecraft.player || player.isPassenger() || player.isSleeping()
                || !player.isCreative() || (!ClientHugeWorld.local() && !asteroid)
                || !ClientSpaceState.flight().enabled()) return;
        Vec3 attempted = Vec3.ZERO;
        // Thrust applies only with no screen open; in build flight a nonzero direction counts as
        // input, otherwise the forward key must be held.
        if (minecraft.screen == null
                && (ClientSpaceState.buildFlight()
                    ? ClientBuildFlight.direction().lengthSqr() > 1.0e-12
                    : minecraft.options.keyUp.isDown())) {
            Vec3 direction = ClientSpaceState.buildFlight() ? ClientBuildFlight.direction()
                : FreeFlightCamera.active(player) ? FreeFlightCamera.direction()
                : player.getLookAngle().normalize();
            // The speed is divided by 20 below to form one tick's step, so a speed of 100 moves 5
            // blocks along the direction.
            double speed = PoweredFlight.localSpeed(
                    ClientSpaceState.spaceFlySpeed(),
                    asteroid ? ClientAsteroidScene.sceneScale() : 1.0);
            // Above this speed in an asteroid scene no step is attempted.
            if (!asteroid || speed <= 20_000.0) {
                // In the huge world the stored drift scaled by 0.05 is carried over; asteroid
                // scenes start from zero, so only the input direction counts.
                Vec3 current = asteroid ? Vec3.ZERO
                    : ClientHugeWorld.flightDrift().scale(0.05);
                attempted = current.add(direction.scale(speed / 20.0));
            }
        } else {
            // Without thrust the drift is cleared and attempted stays zero, so the player holds
            // position.
            ClientHugeWorld.resetFlightDrift();
        }
        if (attempted.lengthSqr() > MAX_PREDICTIVE_STEP * MAX_PREDICTIVE_STEP) {
            attempted = attempted.normalize().scale(MAX_PREDICTIVE_STEP);
        }
        attempted = NativePlayerSweep.constrain(player, attempted);
        Vec3 before = player.position();
        player.setDeltaMovement(attempted);
        player.move(MoverType.SELF, attempted);
        // Resetting after the move discards any fall distance the move recorded, so ending a dive
        // does no fall damage.
        player.fallDistance = 0;
        // In asteroid scenes, velocity becomes the offset actually travelled, so a step stopped
        // halfway leaves half its length as velocity.
        if (asteroid) player.setDeltaMovement(player.position().subtract(before));
        // Cancelling skips vanilla travel for this tick.
        ci.cancel();
    }
}
