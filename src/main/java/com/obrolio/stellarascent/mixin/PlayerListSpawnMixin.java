/*
 * Picks a login position at the start of PlayerList.placeNewPlayer. In huge-world levels every
 * joining player is placed at a fixed point with gravity turned off. In the overworld only, a
 * player's first login puts them on the moving planet's surface, and a persistent flag stops later
 * logins from being moved.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.SpaceEvents;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public abstract class PlayerListSpawnMixin {
    /**
     * Persistent-data key that marks the surface spawn as already done for this player.
     */
    private static final String INITIAL_SPAWN = "StellarAscentInitialSurfaceSpawn";

    @Inject(method = "placeNewPlayer", at = @At("HEAD"))
    private void stellarAscent$selectPhysicalSurfaceSpawn(
            final Connection connection, final ServerPlayer player,
            final CommonListenerCookie cookie,
            final CallbackInfo callback) {
        // This applies on every login to a huge-world level, ignoring the initial-spawn flag, so
        // those players always arrive at (0.5, 512, 0.5) at rest with no gravity.
        if (HugeWorldFormat.enabled(player.serverLevel())) {
            player.setPos(0.5, 512.0, 0.5);
            player.setDeltaMovement(0.0, 0.0, 0.0);
            player.setNoGravity(true);
            return;
        }
        // Non-overworld levels and players already flagged keep their saved position.
        if (player.serverLevel().dimension() != Level.OVERWORLD ||
                player.getPersistentData().getBoolean(INITIAL_SPAWN)) {
            return;
        }

        // The spawn is defined in planet 0's local frame and converted to world space, because the
        // planet moves and a fixed world coordinate would not stay on its surface.
        final Vec3 spawn =
                PlanetMotion.localToWorld(0, new Vec3(0.5, 452.0, 0.5));
        player.setPos(spawn.x, spawn.y, spawn.z);
        player.setDeltaMovement(0.0, 0.0, 0.0);
        // Clearing the fall distance keeps the teleport from adding to damage on the next landing.
        player.fallDistance = 0.0f;
        player.getPersistentData().putBoolean(INITIAL_SPAWN, true);
        SpaceEvents.beginSurfaceSpawnHold(player);
        StellarAscent.LOGGER.info(
                "Selected moving-planet surface login spawn at ({}, {}, {})", spawn.x, spawn.y,
                spawn.z);
    }
}
