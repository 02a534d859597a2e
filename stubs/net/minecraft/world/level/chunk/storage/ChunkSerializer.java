// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkSerializer: only what this project calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Writes a chunk's position and the block-state ids of each section, in section order. */
public final class ChunkSerializer {
    private ChunkSerializer() {}

    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("yPos", chunk.getMinSection());
        tag.putInt("zPos", chunk.getPos().z);
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        for (int i = 0; i < all.length; i++) {
            int[] ids = new int[4096];
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) ids[(y << 8) | (z << 4) | x] = Block.BLOCK_STATE_REGISTRY.getId(all[i].getBlockState(x, y, z));
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) chunk.getSectionYFromSectionIndex(i));
            section.putIntArray("block_states", ids);
            sections.add(section);
        }
        tag.put("sections", sections);
        return tag;
    }
}
