// Plain stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket: only what this project calls.
package net.minecraft.network.protocol.common;

public class ServerboundCustomPayloadPacket {
}
