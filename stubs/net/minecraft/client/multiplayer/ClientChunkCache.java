// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only what this project calls.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
}
