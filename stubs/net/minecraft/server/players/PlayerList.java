// Plain stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what this project calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The players on the server, found by id or name, and the operators; each player's data in playerdata/<uuid>.dat. */
public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<ServerPlayer, GameProfile> profiles = new IdentityHashMap<>();
    private final Map<UUID, ServerPlayer> byId = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public int getViewDistance() { return viewDistance; }
    /** The server's view distance, handed to the chunk system of every level. */
    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) level.getChunkSource().setViewDistance(viewDistance);
    }


    /** A player joins: its saved data is read back (into its saved level, when that level exists), then it gets a connection, enters its level and the list. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        CompoundTag saved = load(player);
        ServerLevel level = saved == null || !saved.contains("Dimension") ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(saved.getString("Dimension"))));
        if (level != null) player.setServerLevel(level);
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.serverLevel().addNewPlayer(player);
        players.add(player);
        profiles.put(player, cookie.gameProfile());
        byId.put(cookie.gameProfile().getId(), player);
    }

    /** A player leaves: the logged-out event, its data saved, then out of its level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        GameProfile profile = profiles.remove(player);
        if (profile != null) byId.remove(profile.getId());
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return byId.get(id); }

    public ServerPlayer getPlayerByName(String name) {
        for (Map.Entry<ServerPlayer, GameProfile> e : profiles.entrySet()) if (e.getValue().getName().equalsIgnoreCase(name)) return e.getKey();
        return null;
    }

    /**
     * Operators are kept only in memory here; Minecraft's stores them in ops.json, each with a
     * permission level.
     */
    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public void saveAll() { for (ServerPlayer player : players) save(player); }

    private Path dataFile(ServerPlayer player) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat"); }

    protected void save(ServerPlayer player) {
        try {
            Files.createDirectories(dataFile(player).getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), dataFile(player));
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.getName().getString(), e);
        }
    }

    /** Reads the player's saved data into it; null for a player who has none. */
    public CompoundTag load(ServerPlayer player) {
        if (!Files.exists(dataFile(player))) return null;
        try {
            CompoundTag tag = NbtIo.readCompressed(dataFile(player), NbtAccounter.unlimitedHeap());
            player.load(tag);
            return tag;
        } catch (IOException e) {
            LOGGER.warn("Failed to load player data for {}", player.getName().getString(), e);
            return null;
        }
    }
}
