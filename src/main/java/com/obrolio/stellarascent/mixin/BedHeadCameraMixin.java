/*
 * Adds BedHeadLook's yaw and pitch offsets to the rotation that Camera.setup applies. This happens
 * only while the camera follows the local player and BedHeadLook is active.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.BedHeadLook;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Camera.class)
public abstract class BedHeadCameraMixin {
    @WrapOperation(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setRotation(FF)V"))
    private void stellarAscent$pillowLook(Camera camera, float yaw, float pitch, Operation<Void> original) {
        // Cameras bound to any other entity keep their normal rotation.
        if (camera.getEntity() == Minecraft.getInstance().player && BedHeadLook.active()) {
            yaw += BedHeadLook.yaw();
            pitch += BedHeadLook.pitch();
        }
        // The original call always runs, so the offsets add to the usual rotation rather than
        // replace it.
        original.call(camera, yaw, pitch);
    }
}
