// Plain stand-in for Minecraft's net.minecraft.core.SectionPos: only what this project calls.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }
    public static SectionPos of(ChunkPos chunk, int y) { return new SectionPos(chunk.x, y, chunk.z); }
    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    // 22 bits of x, 22 of z, 20 of y, as the host packs them.
    public static long asLong(int x, int y, int z) { return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL; }
    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }
    public static int x(long packed) { return (int) (packed >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return getX() << 4; }
    public int minBlockY() { return getY() << 4; }
    public int minBlockZ() { return getZ() << 4; }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
}
