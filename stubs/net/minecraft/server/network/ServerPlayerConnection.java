// Plain stand-in for Minecraft's net.minecraft.server.network.ServerPlayerConnection: only what this project calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** The server's side of one player's connection. */
public interface ServerPlayerConnection {
    ServerPlayer getPlayer();
    void send(Packet<?> packet);
}
