// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what this project calls.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
