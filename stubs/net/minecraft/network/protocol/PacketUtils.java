// Plain stand-in for Minecraft's net.minecraft.network.protocol.PacketUtils: only what this project calls.
package net.minecraft.network.protocol;

public class PacketUtils {
}
