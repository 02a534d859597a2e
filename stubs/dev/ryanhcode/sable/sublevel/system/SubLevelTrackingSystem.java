// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem: only what this project calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import org.joml.Vector3dc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Sends sub-level poses to the players that have them loaded; its interpolation tick is the level's
 * game time at the last pass. No real network here: the players each sub-level is loaded for are
 * kept, the packets themselves are not sent.
 */
public class SubLevelTrackingSystem {
    private final ServerLevel level;
    private int interpolationTick;
    private final Map<UUID, Set<UUID>> loadedFor = new HashMap<>();

    public SubLevelTrackingSystem(ServerLevel level) { this.level = level; this.interpolationTick = (int) level.getGameTime(); }

    public int getInterpolationTick() { return interpolationTick; }

    /** One pass after the physics step: the interpolation tick moves to the game time and movement updates go out. */
    public void tick(SubLevelContainer container) {
        interpolationTick = (int) level.getGameTime();
        sendMovementUpdates(container);
    }

    /** Each sub-level is loaded for the players that should load it and unloaded for the others; its pose goes to those that have it. */
    public void sendMovementUpdates(SubLevelContainer container) {
        loadedFor.keySet().removeIf(id -> container.getSubLevel(id) == null);
        for (SubLevel subLevel : container.getAllSubLevels()) {
            Set<UUID> players = loadedFor.computeIfAbsent(subLevel.getUniqueId(), id -> new HashSet<>());
            for (ServerPlayer player : level.players()) {
                if (shouldLoad(player, subLevel.logicalPose().position())) players.add(player.getUUID());
                else players.remove(player.getUUID());
            }
        }
    }

    /** Whether a player should have the sub-level at the given origin loaded: within the tracking range. */
    public boolean shouldLoad(Player player, Vector3dc queriedOrigin) {
        return queriedOrigin.distanceSquared(player.getX(), player.getY(), player.getZ()) < ServerSubLevel.TRACKING_RANGE * ServerSubLevel.TRACKING_RANGE;
    }
}
