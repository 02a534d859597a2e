/*
 * Adjusts the game renderer for telescope viewing, remote camera viewing and planetary distances.
 * A flag is set for the whole level render, and view bobbing and the held hand are suppressed in
 * the special views. The near and far clip planes change to suit long-range views.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpaceState;
import com.obrolio.stellarascent.client.StellarTelescope;
import com.obrolio.stellarascent.client.TransitPlayerView;
import com.obrolio.stellarascent.client.WirelessCameraClient;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererPlanetDistanceMixin {
    /**
     * Raising the near plane from 0.05 to 1 while the telescope is active gives the depth buffer
     * far more precision for distant objects, at the cost of clipping anything within one block of
     * the camera.
     */
    @ModifyConstant(method = "getProjectionMatrix", constant = @Constant(floatValue = 0.05f))
    private float stellarAscent$telescopeDepthPrecision(float near) {
        return StellarTelescope.active() ? 1f : near;
    }

    /**
     * The finally block clears the flag even if level rendering throws, so a failed frame cannot
     * leave later frames marked as camera rendering.
     */
    @WrapMethod(method = "renderLevel")
    private void stellarAscent$cameraContext(DeltaTracker timer, Operation<Void> operation) {
        WirelessCameraClient.rendering(true);
        try {
            operation.call(timer);
        } finally {
            WirelessCameraClient.rendering(false);
        }
    }

    /**
     * Bobbing is skipped while using the telescope, while parked in transit or while viewing
     * through a wireless camera.
     */
    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void stellarascent$steadyTelescope(PoseStack poseStack, float partialTick, CallbackInfo info) {
        if (StellarTelescope.active() || TransitPlayerView.parked(Minecraft.getInstance().player)
                || WirelessCameraClient.active()) info.cancel();
    }

    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void stellarascent$hideRemoteHand(Camera camera, float partialTick, Matrix4f modelView,
            CallbackInfo info) {
        if (WirelessCameraClient.active()) info.cancel();
    }

    /**
     * Only raises the far plane: Math.max keeps a larger vanilla value, and otherwise planetary
     * views reach 8192, or 131072 in space; a vanilla far plane of 512 on a planet becomes 8192.
     */
    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void stellarAscent$distantSurface(CallbackInfoReturnable<Float> callback) {
        if (ClientSpaceState.planetary())
            callback.setReturnValue(Math.max(callback.getReturnValue(),
                    ClientSpaceState.inSpace() ? 131072f : 8192f));
    }
}
