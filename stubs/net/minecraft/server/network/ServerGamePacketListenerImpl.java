// Plain stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what this project calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
