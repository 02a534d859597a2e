// Plain stand-in for Minecraft's net.minecraft.client.color.block.BlockColors: only what this project calls.
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint handlers registered per block; -1 where none is. */
public class BlockColors {
    private final Map<Block, BlockColor> colors = new IdentityHashMap<>();

    public void register(BlockColor color, Block... blocks) { for (Block block : blocks) colors.put(block, color); }

    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = colors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }
}
