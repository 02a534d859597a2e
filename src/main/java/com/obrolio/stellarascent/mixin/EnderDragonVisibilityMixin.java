/*
 * Hooks the base entity renderer for two things. Dragon draws are reported to
 * DragonDistanceValidation when a system property enables it. For dragons that ClientArenaDragons
 * reports as in view, the visibility answer is replaced with a frustum test on a box grown by 16
 * blocks on each side.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientArenaDragons;
import com.obrolio.stellarascent.client.DragonDistanceValidation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides visibility of arena dragons against their own inflated bounding box, and optionally
 * records dragon draws for distance validation.
 */
@Mixin(value = EntityRenderer.class, priority = 1100)
public abstract class EnderDragonVisibilityMixin {
    /**
     * Read once at class load. Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case, so recording is off by default.
     */
    @Unique private static final boolean stellarAscent$validate =
            Boolean.getBoolean("stellarascent.hugeClientDragonDistance");

    @Inject(method = "render", at = @At("HEAD"))
    private void stellarAscent$recordDraw(Entity entity, float yaw, float partial, PoseStack pose,
                                          MultiBufferSource buffers, int light, CallbackInfo ci) {
        // Records only dragons, and only when the property is set.
        if (stellarAscent$validate && entity instanceof EnderDragon dragon) {
            DragonDistanceValidation.rendered(dragon);
        }
    }

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$arenaDragon(Entity entity, Frustum frustum, double x, double y, double z,
                                           CallbackInfoReturnable<Boolean> cir) {
        // Other entities, and dragons that ClientArenaDragons does not report, fall through to the
        // normal visibility check.
        if (ClientArenaDragons.inView(entity, x, y, z)) {
            // inflate(16.0D) adds 16 to every face, so a box 16 blocks wide is tested as 48 wide,
            // and a dragon whose own box is just outside the frustum still renders.
            cir.setReturnValue(frustum.isVisible(entity.getBoundingBox().inflate(16.0D)));
        }
    }
}
