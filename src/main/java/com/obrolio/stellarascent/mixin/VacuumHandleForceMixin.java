/*
 * Rewrites the range argument of startGrabbingServer at its head, before the method body reads it.
 * If the grabbing player is found in the handle's level and HandleForces.playerOnly holds for
 * them, the range becomes -1. Otherwise the passed range is kept.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.HandleForces;

import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = HandleBlockEntity.class, remap = false)
public abstract class VacuumHandleForceMixin {
    /** Players whose handle forces act on themselves only grab with a range of -1. */
    @ModifyVariable(method = "startGrabbingServer", at = @At("HEAD"), argsOnly = true)
    private float stellarAscent$noVacuumHullMotor(float range, UUID entityId, float original) {
        Level level = ((HandleBlockEntity) (Object) this).getLevel();
        // A null level, or an id with no matching player in the level, keeps the original range.
        Player player = level == null ? null : level.getPlayerByUUID(entityId);
        return player != null && HandleForces.playerOnly(player) ? -1.0F : range;
    }
}
