// Plain stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket: only what this project calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A mod payload sent from client to server. */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
