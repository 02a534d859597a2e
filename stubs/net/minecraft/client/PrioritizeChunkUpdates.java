// Plain stand-in for Minecraft's net.minecraft.client.PrioritizeChunkUpdates: only what this project calls.
package net.minecraft.client;

public class PrioritizeChunkUpdates {
}
