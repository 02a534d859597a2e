// Plain stand-in for Minecraft's net.minecraft.world.level.block.IceBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.LightLayer;
import net.minecraft.util.RandomSource;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class IceBlock extends Block {
    public IceBlock(Properties properties) { super(properties); }
    /** Ice melts to water next to a bright block light. */
    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Always water here; Minecraft leaves air in ultra-warm dimensions.
        if (level.getBrightness(LightLayer.BLOCK, pos) > 11) level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
    }
}
