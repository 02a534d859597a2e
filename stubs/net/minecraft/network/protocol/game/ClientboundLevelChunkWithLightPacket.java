// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A chunk and its light, sent to a client. */
public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final int x;
    private final int z;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) { this.x = chunk.getPos().x; this.z = chunk.getPos().z; }

    public int getX() { return x; }
    public int getZ() { return z; }
}
