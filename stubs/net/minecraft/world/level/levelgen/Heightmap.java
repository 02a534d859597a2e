// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what this project calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The first free height of each column of a chunk, one entry per column, counted from the chunk's floor. */
public class Heightmap {
    private static final Predicate<BlockState> NOT_AIR = s -> !s.isAir();
    private static final Predicate<BlockState> MATERIAL_MOTION_BLOCKING = BlockState::blocksMotion;

    private final ChunkAccess chunk;
    private final Types type;
    private final long[] data = new long[256];

    public Heightmap(ChunkAccess chunk, Types type) { this.chunk = chunk; this.type = type; }

    /** Raises the column for a counted block at or above its top, lowers it when its top block stops counting; answers whether it changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int top = getFirstAvailable(x, z);
        if (y <= top - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y < top) return false;
            data[x + z * 16] = y + 1 - chunk.getMinBuildHeight();
            return true;
        }
        if (y != top - 1) return false;
        int bx = chunk.getPos().getMinBlockX() + x, bz = chunk.getPos().getMinBlockZ() + z;
        int below = y - 1;
        while (below >= chunk.getMinBuildHeight() && !type.isOpaque().test(chunk.getBlockState(new BlockPos(bx, below, bz)))) below--;
        data[x + z * 16] = below + 1 - chunk.getMinBuildHeight();
        return true;
    }
    public int getFirstAvailable(int x, int z) { return (int) data[x + z * 16] + chunk.getMinBuildHeight(); }
    /**
     * One long per column, unlike Minecraft, which packs heights into bits.
     */
    public long[] getRawData() { return data; }

    public enum Types {
        WORLD_SURFACE_WG(NOT_AIR), WORLD_SURFACE(NOT_AIR), OCEAN_FLOOR_WG(MATERIAL_MOTION_BLOCKING), OCEAN_FLOOR(MATERIAL_MOTION_BLOCKING),
        MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) { this.isOpaque = isOpaque; }

        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
