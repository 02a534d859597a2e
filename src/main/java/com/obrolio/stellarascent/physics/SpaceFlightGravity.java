/*
 * Removes gravity for a creative player whose saved data has space flight enabled. override
 * rewrites a gravity update event to point down with zero strength. prepare sets the player's base
 * gravity strength to zero and its direction to down, applies the change, forces flying on and
 * clears the fall distance. enabledServer is the server-side check that combines the creative and
 * saved-flag conditions.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.SpaceData;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.api.GravityUpdateEvent;
import gravitychanger.api.RotationParameters;
import gravitychanger.util.EntityGravityData;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Removes player gravity while creative space flight is enabled. */
public final class SpaceFlightGravity {
    private static final RotationParameters INERTIAL = new RotationParameters(false, false, 0);

    public static boolean enabledServer(Entity entity) {
        return entity instanceof ServerPlayer player
            && immune(player.isCreative(), SpaceData.load(player).spaceFlyEnabled);
    }

    public static boolean immune(boolean creative, boolean commandEnabled) {
        return creative && commandEnabled;
    }

    public static void override(GravityUpdateEvent event) {
        event.getGravity().applyGravityDirectionEffect(Direction.DOWN, INERTIAL, Double.MAX_VALUE);
        event.getGravity().applyGravityStrengthEffect(0.0);
    }

    public static void prepare(Player player) {
        if (GravityChangerAPI.canChangeGravity(player)) {
            // Each base value is written only when it differs, and the status update and apply
            // then run every call.
            if (GravityChangerAPI.getBaseGravityStrength(player) != 0.0) GravityChangerAPI.setBaseGravityStrength(player, 0.0);
            if (GravityChangerAPI.getBaseGravityDirection(player) != Direction.DOWN) {
                GravityChangerAPI.setBaseGravityDirection(player, Direction.DOWN);
            }
            EntityGravityData data = GravityChangerAPI.getGravityData(player);
            data.updateGravityStatus(false);
            data.applyGravityChange();
        }
        // Both flags are forced on whenever either is off, and only a server player has its
        // abilities sent to the client.
        if (!player.getAbilities().flying || !player.getAbilities().mayfly) {
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            if (player instanceof ServerPlayer server) server.onUpdateAbilities();
        }
        // Resetting the fall distance every call keeps distance built up while floating from
        // turning into fall damage.
        player.fallDistance = 0.0F;
    }

    private SpaceFlightGravity() {}
}
