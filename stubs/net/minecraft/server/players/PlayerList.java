// Plain stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what this project calls.
package net.minecraft.server.players;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.CompoundTag;
import java.nio.file.Path;
import java.nio.file.Files;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.io.IOException;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The players on the server, found by id or name, and the operators. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<ServerPlayer, GameProfile> profiles = new IdentityHashMap<>();
    private final Map<UUID, ServerPlayer> byId = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) { this.server = server; }


    /** A player joins: gets a connection, enters its level and the list. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.serverLevel().addNewPlayer(player);
        players.add(player);
        profiles.put(player, cookie.gameProfile());
        byId.put(cookie.gameProfile().getId(), player);
    }

    /** Writes the player's data to the world's playerdata folder, as the host does when a player leaves. */
    protected void save(ServerPlayer player) {
        Path folder = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        try (OutputStream out = Files.newOutputStream(Files.createDirectories(folder).resolve(player.getUUID() + ".dat"))) {
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A player leaves: the logged-out event, then out of its level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        save(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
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

    public void op(GameProfile profile) { ops.add(profile.getId()); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    /** Player data lives in memory here; there is nothing to write. */
    public void saveAll() {}
}
