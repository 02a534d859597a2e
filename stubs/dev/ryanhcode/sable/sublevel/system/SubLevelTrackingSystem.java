// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem: only what this project calls.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Vector3dc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps which players each sub-level is loaded for and sends them its poses; its interpolation tick
 * is the level's game time at the last pass. A player whose client runs in this process (single
 * player) has the sub-level mirrored into its client level: made there on load (and sent its plot
 * chunks), moved on each pass, removed on unload.
 */
public class SubLevelTrackingSystem {
    private final ServerLevel level;
    private int interpolationTick;
    private final Map<UUID, Set<UUID>> loadedFor = new HashMap<>();

    public SubLevelTrackingSystem(ServerLevel level) { this.level = level; this.interpolationTick = (int) level.getGameTime(); }

    public int getInterpolationTick() { return interpolationTick; }

    /** The players the sub-level is loaded for. */
    public Set<UUID> trackingPlayers(UUID subLevel) { return Set.copyOf(loadedFor.getOrDefault(subLevel, Set.of())); }

    /** One pass after the physics step: the interpolation tick moves to the game time and movement updates go out. */
    public void tick(SubLevelContainer container) {
        interpolationTick = (int) level.getGameTime();
        sendMovementUpdates(container);
    }

    /** Each sub-level is loaded for the players that should load it and unloaded for the others; its pose goes to those that have it. */
    public void sendMovementUpdates(SubLevelContainer container) {
        loadedFor.entrySet().removeIf(entry -> {
            if (container.getSubLevel(entry.getKey()) != null) return false;
            for (ServerPlayer player : level.players()) if (entry.getValue().contains(player.getUUID())) client(player, c -> c.stopTracking(entry.getKey()));
            return true;
        });
        for (SubLevel subLevel : container.getAllSubLevels()) {
            Set<UUID> players = loadedFor.computeIfAbsent(subLevel.getUniqueId(), id -> new HashSet<>());
            for (ServerPlayer player : level.players()) {
                boolean load = shouldLoad(player, subLevel.logicalPose().position());
                if (load && players.add(player.getUUID())) startTracking(player, subLevel);
                else if (load) client(player, c -> c.updatePose(subLevel));
                else if (players.remove(player.getUUID())) client(player, c -> c.stopTracking(subLevel.getUniqueId()));
            }
        }
    }

    /** The sub-level is made on the player's client and its plot chunks are sent. */
    private void startTracking(ServerPlayer player, SubLevel subLevel) {
        client(player, c -> c.startTracking(subLevel));
        for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks())
            player.connection.send(new ClientboundLevelChunkWithLightPacket(holder.getChunk(), level.getLightEngine(), null, null));
    }

    /** Runs the change on the sub-levels of the player's client level, where that client runs in this process. */
    private static void client(ServerPlayer player, java.util.function.Consumer<ClientSubLevelContainer> change) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null && NetworkRegistry.localPlayer() == player) change.accept(SubLevelContainer.getContainer(minecraft.level));
    }

    /** Whether a player should have the sub-level at the given origin loaded: within the tracking range. */
    public boolean shouldLoad(Player player, Vector3dc queriedOrigin) {
        return queriedOrigin.distanceSquared(player.getX(), player.getY(), player.getZ()) < ServerSubLevel.TRACKING_RANGE * ServerSubLevel.TRACKING_RANGE;
    }
}
