/*
 * Records whether a player is attached to their planet's Sub-Level with a flag in the player's
 * persistent data, alongside Sable's tracking Sub-Level. bind sets both and tells the client. tick
 * clears only the flag once the player is outside the planet, and forget clears both.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.network.PlanetFramePacket;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Binds players to their planet's Sable Sub-Level by making it the player's
 * tracking Sub-Level, and tells the client about the binding.
 */
public final class PlanetPlayerFrame {
    private static final String BOUND_TAG = "StellarAscentAsterFrameBound";

    /**
     * Does nothing when the player's planet has no live body, so bind never sets the flag without
     * a tracking Sub-Level.
     */
    public static void bind(ServerPlayer player) {
        ServerSubLevel planet = PlanetSubLevels.body(player.serverLevel(),
            UniverseTravel.planet(player));
        if (planet == null || planet.isRemoved()) return;

        player.getPersistentData().putBoolean(BOUND_TAG, true);
        ((EntityMovementExtension) player).sable$setTrackingSubLevel(planet);
        PacketDistributor.sendToPlayer(player,
            new PlanetFramePacket(planet.getUniqueId(), true));
    }

    public static boolean isBound(ServerPlayer player) {
        return player.getPersistentData().getBoolean(BOUND_TAG);
    }

    /**
     * Leaves the tracking Sub-Level in place; only the flag is dropped.
     */
    public static void tick(ServerPlayer player, boolean insidePlanet) {
        if (!insidePlanet) player.getPersistentData().remove(BOUND_TAG);
    }

    /**
     * Unlike bind, sends no packet to the client.
     */
    public static void forget(ServerPlayer player) {
        player.getPersistentData().remove(BOUND_TAG);
        ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
    }

    public static void reset() {}

    private PlanetPlayerFrame() {}
}
