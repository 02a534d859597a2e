// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.Aquifer: only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** The block for empty space at a point (null where the density is solid). */
    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    /** Empty space takes the picker's fluid below its level and stays air above; the host's aquifer noise is not run. */
    static Aquifer create(NoiseChunk chunk, ChunkPos pos, NoiseRouter router, PositionalRandomFactory random, int minY, int height, FluidPicker picker) {
        return (context, density) -> density > 0.0 ? null : picker.computeFluid(context.blockX(), context.blockY(), context.blockZ()).at(context.blockY());
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) { return y < fluidLevel ? fluidType : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
    }

    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }
}
