// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ClientboundLevelChunkPacketData {
    /** Receives the block entities of a chunk packet. */
    @FunctionalInterface
    public interface BlockEntityTagOutput {
        void accept(BlockPos pos, BlockEntityType<?> type, CompoundTag tag);
    }
}
