// Plain stand-in for Minecraft's net.minecraft.client.KeyMapping: only what this project calls.
package net.minecraft.client;

public class KeyMapping {
}
