/*
 * Adds a lazily filled roof height for each of the 256 columns of a RenderChunk. The first query
 * for a column scans downward and stores the result, and later queries return the stored value.
 * Debug chunks are scanned through getBlockState over the full build height; other chunks are
 * scanned section by section through their palettes, top section first.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.RenderRoofSnapshot;

import java.util.List;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

// Caches, per column of this render chunk, the highest block that fully blocks light.
@Mixin(RenderChunk.class)
public abstract class RenderChunkRoofMixin implements RenderRoofSnapshot {
    @Shadow
    @Final
    private List<PalettedContainer<BlockState>> sections;

    @Shadow
    @Final
    private boolean debug;

    @Shadow
    public abstract BlockState getBlockState(BlockPos pos);

    @Unique
    private final int[] stellarAscent$roofs = new int[16 * 16];

    /**
     * Kept apart from the roof values because Integer.MIN_VALUE is itself a cached "no roof"
     * result.
     */
    @Unique
    private final boolean[] stellarAscent$known = new boolean[16 * 16];

    @Override
    public synchronized int stellarAscent$roof(BlockAndTintGetter region, int x, int z) {
        int column = (x & 15) | ((z & 15) << 4);
        if (stellarAscent$known[column]) return stellarAscent$roofs[column];

        // Stays Integer.MIN_VALUE when no block has light block 15 or more, and also when a
        // non-debug chunk has no section list.
        int roof = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos(x, 0, z);
        if (debug) {
            for (int y = region.getMaxBuildHeight() - 1; y >= region.getMinBuildHeight(); y--) {
                position.setY(y);
                if (getBlockState(position).getLightBlock(region, position) >= 15) {
                    roof = y;
                    break;
                }
            }
        } else if (sections != null) {
            for (int section = sections.size() - 1; section >= 0; section--) {
                PalettedContainer<BlockState> states = sections.get(section);
                // Null sections hold nothing to scan and are skipped.
                if (states == null) continue;
                // Section index to bottom Y; with min build height -64, section 5 starts at 16 and
                // is scanned from 31 down to 16.
                int base = region.getMinBuildHeight() + (section << 4);
                for (int local = 15; local >= 0; local--) {
                    position.setY(base + local);
                    if (states.get(x & 15, local, z & 15).getLightBlock(region, position) >= 15) {
                        roof = base + local;
                        break;
                    }
                }
                // Scanning runs top-down, so the first section with a hit holds the highest roof.
                if (roof != Integer.MIN_VALUE) break;
            }
        }

        // Both arrays are written only here, so a column's roof stays fixed once computed.
        stellarAscent$roofs[column] = roof;
        stellarAscent$known[column] = true;
        return roof;
    }
}
