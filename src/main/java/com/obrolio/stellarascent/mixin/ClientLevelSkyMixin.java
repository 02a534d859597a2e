/*
 * Darkens the client sky colour with altitude on planetary levels. After vanilla computes
 * getSkyColor, the result is blended towards a dark blue by a smoothstep fade of
 * ClientSpaceState's radial altitude.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpaceState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
public abstract class ClientLevelSkyMixin {
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void stellarAscent$darkenSky(Vec3 cameraPosition,
                                         float partialTicks, CallbackInfoReturnable<Vec3> callback) {
        // Blend the vanilla sky colour towards near-black as the player climbs.
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && ClientSpaceState.planetary()) {
            double altitude = ClientSpaceState.radialAltitude();
            float clearing = atmosphereFade(altitude);
            // At or below altitude 80 the fade is zero, so vanilla's colour is left as it was.
            if (clearing <= 0.0f) return;
            Vec3 vanilla = callback.getReturnValue();
            // The blend is linear. At clearing 0.5, a vanilla red of 0.6 becomes 0.6 × 0.5 + 0.002
            // × 0.5 = 0.301.
            double keep = 1.0 - clearing;
            callback.setReturnValue(new Vec3(
                    vanilla.x * keep + 0.002 * clearing,
                    vanilla.y * keep + 0.004 * clearing,
                    vanilla.z * keep + 0.012 * clearing));
        }
    }

    private static float atmosphereFade(double altitude) {
        // Smoothstep from 0 at altitude 80 to 1 at altitude 560.
        float value = Mth.clamp((float)((altitude - 80.0) / 480.0), 0.0f, 1.0f);
        // At altitude 320 the value is 0.5, giving 0.25 × 2.0 = 0.5. The cubic eases in and out,
        // so the fade changes slowly near both ends.
        return value * value * (3.0f - 2.0f * value);
    }
}
