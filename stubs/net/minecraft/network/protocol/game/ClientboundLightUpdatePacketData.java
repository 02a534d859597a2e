// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundLightUpdatePacketData {
}
