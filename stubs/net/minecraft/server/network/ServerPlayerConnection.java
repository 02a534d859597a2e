// Plain stand-in for Minecraft's net.minecraft.server.network.ServerPlayerConnection: only what this project calls.
package net.minecraft.server.network;

public class ServerPlayerConnection {
}
