/*
 * On the client, makes creative thruster plumes on non-planetary ships jump straight to their
 * target power instead of easing toward it. Before each render, the shared VISUAL_POWER entry for
 * that block entity is overwritten with the target power the renderer was given.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.StaffTargeting;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.propulsionteam.propulsionsimulated.client.render.plume.ThrusterVisualEffects;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = ThrusterVisualEffects.class, remap = false)
public abstract class CreativePlumeResponseMixin {
    /**
     * Displayed power for each thruster block entity, kept by the effects class from one frame to
     * the next.
     */
    @Shadow @Final private static Map<AbstractThrusterBlockEntity, Float> VISUAL_POWER;

    @Inject(method = "renderInternal", at = @At("HEAD"))
    private static void stellarascent$instantPower(
            AbstractThrusterBlockEntity be, float partial, PoseStack pose,
            MultiBufferSource buffer, ThrusterVisualEffects.Preset preset, float target, CallbackInfo ci) {
        // Exits unless huge-world client mode is on, the thruster is a creative one and it has a
        // level.
        if (!ClientHugeWorld.enabled() || !(be instanceof CreativeThrusterBlockEntity) || be.getLevel() == null) return;
        // Finds the sub-level containing the block; null means the thruster is not on any ship and
        // nothing changes.
        SubLevel ship = Sable.HELPER.getContaining(be.getLevel(), be.getBlockPos());
        // Planetary ships keep the gradual response. Writing the target at HEAD means the render
        // body already reads the target value on this frame.
        if (ship != null && !StaffTargeting.planetary(ship.getName())) VISUAL_POWER.put(be, target);
    }
}
