// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only what this project calls.
package net.minecraft.network.protocol.game;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** The sections of a chunk packet, written one after another as the chunk's sections write themselves. */
public class ClientboundLevelChunkPacketData {
    private final byte[] buffer;

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Only sections are written; Minecraft's packet also carries heightmaps and block
        // entities.
        for (LevelChunkSection section : chunk.getSections()) section.write(buf);
        buffer = new byte[buf.readableBytes()];
        buf.readBytes(buffer);
    }

    public FriendlyByteBuf getReadBuffer() { return new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer)); }

    /** Receives the block entities of a chunk packet. */
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }
}
