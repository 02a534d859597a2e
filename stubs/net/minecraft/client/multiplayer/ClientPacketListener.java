// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.flag.FeatureFlagSet;

/** The client's side of a connection: the player list it was told of and the commands it sent. No network exists. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final List<String> sentCommands = new ArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }
    public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }
    public void sendCommand(String command) { sentCommands.add(command); }
    /** No connection exists: the packet is not sent. */
    public void send(Packet<?> packet) {}
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }
}
