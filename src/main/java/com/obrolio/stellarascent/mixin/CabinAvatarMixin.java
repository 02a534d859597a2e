/*
 * Wraps every entity render call on the client. For a player in a cabin, it moves the
 * camera-relative render offset by the gap between the cabin eye position and the player's
 * interpolated logical position, then calls the original render with the adjusted coordinates.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

/** Draws cabin players relative to the surrounding cabin hull. */
@Mixin(EntityRenderDispatcher.class)
public abstract class CabinAvatarMixin {

    /** Shifts a cabin player's render position to where their body is in the hull frame. */
    @WrapMethod(method = "render")
    private <E extends Entity> void stellarAscent$renderHullRelative(E entity, double x, double y, double z,
                                                                     float yaw, float dt, PoseStack pose,
                                                                     MultiBufferSource render, int light,
                                                                     Operation<Void> original) {
        // Non-players and players outside a cabin reach the original call with their coordinates
        // unchanged.
        if (entity instanceof Player p && ClientSpacewalk.cabin(p)) {
            // A null cabin eye leaves the offset unshifted.
            Vec3 physical = ClientSpacewalk.cabinEye(dt, 0.0D);
            if (physical != null) {
                Vec3 logical = p.getPosition(dt);
                // The render coordinates are relative to the camera, so adding the difference
                // moves only the drawn model; for example, a physical x of 10.5 against a logical
                // x of 10.0 draws the player 0.5 further along x.
                x += physical.x - logical.x;
                y += physical.y - logical.y;
                z += physical.z - logical.z;
            }
        }
        // Every path ends in this single call, so the other render arguments always pass through
        // untouched.
        original.call(entity, x, y, z, yaw, dt, pose, render, light);
    }
}
