/*
 * The vanilla respawn setter runs first. The player's stored respawn point is then read back to
 * decide which of the two trackers hears about the assignment.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.universe.RespawnPlanets;
import com.obrolio.stellarascent.world.huge.ShipBeds;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps every respawn-point assignment and records the result with ShipBeds (including clears)
 * and RespawnPlanets once the player's respawn point actually changed to it.
 */
@Mixin(ServerPlayer.class)
public abstract class RespawnBodyMixin {
    @WrapMethod(method = "setRespawnPosition")
    private void stellarAscent$home(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced,
                                    boolean sendMessage, Operation<Void> original) {
        // Calling the original first means the comparisons below read what the setter actually
        // stored, not the requested arguments.
        original.call(dimension, pos, angle, forced, sendMessage);
        ServerPlayer player = (ServerPlayer) (Object) this;
        // ShipBeds also receives null positions, so clears reach it. A non-null position counts
        // only if both it and the dimension match the stored respawn point.
        if (pos == null || (pos.equals(player.getRespawnPosition())
                && dimension.equals(player.getRespawnDimension()))) {
            ShipBeds.remember(player, dimension, pos);
        }
        // RespawnPlanets receives only non-null positions that were stored, so clears never reach
        // it.
        if (pos != null && pos.equals(player.getRespawnPosition())
                && dimension.equals(player.getRespawnDimension())) {
            RespawnPlanets.remember(player, dimension, pos);
        }
    }
}
