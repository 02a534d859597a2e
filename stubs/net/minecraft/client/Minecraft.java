// Plain stand-in for Minecraft's net.minecraft.client.Minecraft: only what this project calls.
package net.minecraft.client;

public class Minecraft {
}
