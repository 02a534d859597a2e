// Plain stand-in for Minecraft's net.minecraft.client.PrioritizeChunkUpdates: only what this project calls.
package net.minecraft.client;

public enum PrioritizeChunkUpdates { NONE, PLAYER_AFFECTED, NEARBY }
