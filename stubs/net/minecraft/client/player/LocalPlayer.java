// Plain stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what this project calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
