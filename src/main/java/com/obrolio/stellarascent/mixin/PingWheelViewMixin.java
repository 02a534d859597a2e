/*
 * Keeps PingWheel pings attached to astral targets decoded from each ping's entity id and
 * position. The target is decoded once at construction. Each update and each sound playback then
 * asks AstralPingClient for the target's current placement and moves the ping there first. The
 * update wrapper also records whether placement failed, which the expiry check reads to end the
 * ping. In precise telescope mode it re-projects the ping through the telescope rotation into
 * screen coordinates. Pings with no decoded target pass through every hook unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.AstralPingClient;
import com.obrolio.stellarascent.client.AstralPingTarget;
import com.obrolio.stellarascent.client.StellarTelescope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.Window;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import nx.pingwheel.common.core.PingData;
import nx.pingwheel.common.math.ScreenPos;
import nx.pingwheel.common.render.WorldRenderContext;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector4d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Re-anchors each ping to its astral target.
 */
@Pseudo
@Mixin(targets = "nx.pingwheel.common.core.PingView", remap = false)
public abstract class PingWheelViewMixin extends PingData {

    @Shadow
    private double distance;

    @Shadow
    private ScreenPos screenPos;

    @Unique
    private AstralPingTarget stellar$target;

    @Unique
    private boolean stellar$gone;

    protected PingWheelViewMixin(Vec3 pos, UUID entity, UUID author, int sequence, int dimension) {
        super(pos, entity, author, sequence, dimension);
    }

    /**
     * Decodes the ping's target as constructed, to be re-attached every frame.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void stellar$anchor(Vec3 pos, UUID entity, UUID author, int sequence, int dimension,
                                CallbackInfo ci) {
        // Runs at RETURN so the arguments match what PingData stored; a null result marks an
        // ordinary ping that every other hook ignores.
        stellar$target = AstralPingTarget.decode(entity, pos);
    }

    // Moves the ping to its target's current placement before PingWheel updates it; under the precise
    // telescope view the ping is re-projected through the telescope's rotation.
    @WrapMethod(method = "update")
    private void stellar$follow(WorldRenderContext context, int now, Operation<Void> original) {
        AstralPingTarget target = stellar$target;
        if (target == null) {
            original.call(context, now);
            return;
        }
        AstralPingClient.Placement placement = AstralPingClient.place(target, context.tickDelta);
        // Kept for isExpired, which reads it later; it reflects only the most recent update.
        stellar$gone = placement == null;
        if (placement != null) {
            // Set before the original update so PingWheel derives its own screen position and
            // distance from the proxy point.
            this.pos = placement.proxy();
        }
        original.call(context, now);
        if (placement == null) {
            // Target lost: place the marker behind the camera.
            this.screenPos = new ScreenPos(0, 0, -1);
            return;
        }
        // Replaces the distance PingWheel derived from the proxy with the placement's own
        // distance.
        this.distance = placement.distance();
        if (!StellarTelescope.precise()) return;
        Vec3 eye = context.camera.getPosition();
        Vec3 relative = this.pos.subtract(eye);
        // The conjugate undoes the telescope rotation, putting the eye-relative offset back in the
        // frame the projection matrix expects.
        Vector3d projected = StellarTelescope.pingRotation().conjugate()
                .transform(new Vector3d(relative.x, relative.y, relative.z));
        Vector4d clip = new Vector4d(projected, 1.0)
                .mul(new Matrix4d(context.projectionMatrix));
        Window window = Minecraft.getInstance().getWindow();
        // A near-zero w would blow up the division, so PingWheel's own screen position is kept
        // instead. Y is flipped because clip y grows upward and screen y downward; for example,
        // clip x/w = 0.5 on a 480-wide scaled window gives 480 * 0.75 = 360.
        if (Math.abs(clip.w) > 1.0e-20) {
            this.screenPos = new ScreenPos(
                    (float) (window.getGuiScaledWidth() * (0.5 + clip.x / clip.w * 0.5)),
                    (float) (window.getGuiScaledHeight() * (0.5 - clip.y / clip.w * 0.5)), (float) clip.w);
        }
    }

    /**
     * Moves the ping to its target's current placement before its sound is played.
     */
    @Inject(method = "playSoundInDimension", at = @At("HEAD"))
    private void stellar$directionalSound(CallbackInfo ci) {
        AstralPingTarget target = stellar$target;
        if (target == null) return;
        AstralPingClient.Placement placement = AstralPingClient.place(target,
                Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        if (placement != null) {
            this.pos = placement.proxy();
        }
    }

    /**
     * A ping whose target could not be placed expires immediately.
     */
    @Inject(method = "isExpired", at = @At("HEAD"), cancellable = true)
    private void stellar$expiredBody(CallbackInfoReturnable<Boolean> cir) {
        // The flag comes from the last update, so a ping that has not been updated yet is not
        // expired here.
        if (stellar$target != null && stellar$gone) {
            cir.setReturnValue(true);
        }
    }
}
