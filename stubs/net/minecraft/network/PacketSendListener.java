// Plain stand-in for Minecraft's net.minecraft.network.PacketSendListener: only what this project calls.
package net.minecraft.network;

public class PacketSendListener {
}
