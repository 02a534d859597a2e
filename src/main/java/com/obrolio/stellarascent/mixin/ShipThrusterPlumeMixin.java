/*
 * Wraps the useShaderPlumes config read inside the plume renderer's render method and answers it
 * for each thruster. While ClientHugeWorld is enabled, a thruster in a sub-level whose name
 * StaffTargeting does not mark planetary gets true and is reported to ShipPlumeValidation with the
 * frame's partial ticks and pose. Any other thruster gets the configured value.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ShipPlumeValidation;
import com.obrolio.stellarascent.client.StaffTargeting;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Forces Propulsion's shader plume path for thrusters on non-planetary sub-levels while the huge
 * world is enabled; everywhere else the configured setting is used.
 */
@Pseudo
@Mixin(targets = "dev.propulsionteam.propulsionsimulated.client.render.plume.ThrusterPlumeRenderer", remap = false)
public abstract class ShipThrusterPlumeMixin {
    @WrapOperation(
            method = "render",
            at = @At(value = "INVOKE", target = "Ldev/propulsionteam/propulsionsimulated/PropulsionConfig;useShaderPlumes()Z"))
    private static boolean stellarAscent$attachedExhaust(
            Operation<Boolean> original, AbstractThrusterBlockEntity be, float partialTicks, PoseStack ms, MultiBufferSource buffer) {
        // A block entity with no level is treated as being outside any sub-level.
        SubLevel ship = be.getLevel() == null ? null : Sable.HELPER.getContaining(be.getLevel(), be.getBlockPos());
        boolean space = ClientHugeWorld.enabled() && ship != null && !StaffTargeting.planetary(ship.getName());
        // Record the rendered plume for managed thrusters.
        if (space) ShipPlumeValidation.rendered(be, partialTicks, ms);
        // The config is read only when the shader path is not already forced.
        return space || original.call();
    }
}
