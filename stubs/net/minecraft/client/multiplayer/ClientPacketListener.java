// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.flag.FeatureFlagSet;

/**
 * The client's side of a connection: the player list it was told of, the commands it sent, and the
 * chunk packets it handles from its connection's end (a memory connection in single player).
 */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final List<String> sentCommands = new ArrayList<>();
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        if (connection != null) connection.setListener(this::handle);
    }

    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }
    /**
     * Commands are only recorded, never sent.
     */
    public void sendCommand(String command) { sentCommands.add(command); }
    /** Packets to the server have no handler here: the packet is not sent. */
    public void send(Packet<?> packet) {}
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }
    public Connection getConnection() { return connection; }

    /** A packet from the server: chunk data goes into the client level's chunk. */
    private void handle(Packet<?> packet) {
        // Heightmaps, block entities and light are dropped, unlike Minecraft's handler.
        if (packet instanceof ClientboundLevelChunkWithLightPacket chunk && minecraft.level != null)
            minecraft.level.getChunkSource().replaceWithPacketData(chunk.getX(), chunk.getZ(), chunk.getChunkData().getReadBuffer(), null, tag -> {});
    }
}
