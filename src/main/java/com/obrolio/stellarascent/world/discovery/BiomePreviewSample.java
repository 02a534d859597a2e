/*
 * Records a small block snapshot of the terrain around a point as NBT, for a biome preview.
 * capture walks a 13 by 13 grid of columns centred on the point and keeps only loaded columns
 * whose biome key matches the requested id. It stores each non-air block without a block entity as
 * a palette index in a flat int array, and returns an empty tag when nothing was stored.
 */
package com.obrolio.stellarascent.world.discovery;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Captures a 13×13×24 block sample around a scan point, keeping only columns inside the given biome. */
public final class BiomePreviewSample {
    /**
     * The vertical window starts FLOOR blocks below the centre, so y = 0 is centre minus 4; CELLS
     * is 13 * 13 * 24 = 4056.
     */
    public static final int WIDTH = 13, HEIGHT = 24, FLOOR = 4, CELLS = WIDTH * WIDTH * HEIGHT;

    public static CompoundTag capture(ServerLevel level, BlockPos center, String biome) {
        CompoundTag tag = new CompoundTag();
        ListTag palette = new ListTag();
        Map<BlockState, Integer> byState = new LinkedHashMap<>();
        int[] cells = new int[CELLS];
        int used = 0;
        for (int z = 0; z < WIDTH; z++) for (int x = 0; x < WIDTH; x++) {
            BlockPos column = center.offset(x - WIDTH / 2, 0, z - WIDTH / 2);
            if (!level.hasChunkAt(column)
                    || level.getBiome(column).unwrapKey().map(k -> !k.location().toString().equals(biome)).orElse(true)) continue;            for (int y = 0; y < HEIGHT; y++) {
                BlockPos pos = column.offset(0, y - FLOOR, 0);
                BlockState state = level.getBlockState(pos);
                if (state.isAir() || state.hasBlockEntity()) continue;
                Integer index = byState.get(state);
                if (index == null) {
                    // Palette indices start at 1, so 0 in Cells means air, a block entity or an
                    // excluded column.
                    index = byState.size() + 1;
                    byState.put(state, index);
                    palette.add(NbtUtils.writeBlockState(state));
                }
                // The layout is y-major: y = 1, z = 0, x = 0 lands at (1 * 13 + 0) * 13 + 0 = 169.
                cells[(y * WIDTH + z) * WIDTH + x] = index;
                used++;
            }
        }
        // Without a Version key the preview counts as missing, which is what BiomeSurvey.traits
        // checks.
        if (used == 0) return tag;
        tag.putInt("Version", 1);
        tag.put("Palette", palette);
        tag.putIntArray("Cells", cells);
        tag.putInt("X", center.getX());
        tag.putInt("Z", center.getZ());
        return tag;
    }

    private BiomePreviewSample() {}
}
