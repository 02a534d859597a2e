// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only what this project calls.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkPacketData {
    public static class BlockEntityTagOutput {}
}
