/*
 * Exposes two private members of the noise-based chunk generator: the supplier of its global fluid
 * picker, and its routine that walks one noise column.
 */
package com.obrolio.stellarascent.mixin;

import java.util.OptionalInt;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.apache.commons.lang3.mutable.MutableObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseBasedChunkGenerator.class)
public interface PreviewNoiseColumnAccess {
    @Accessor("globalFluidPicker")
    Supplier<Aquifer.FluidPicker> stellarAscent$fluids();

    /**
     * Runs the generator's column walk at block x and z with the given height accessor and random
     * state. The column holder and the stop predicate are passed straight through, and the
     * optional int carries the height the walk reports.
     */
    @Invoker("iterateNoiseColumn")
    OptionalInt stellarAscent$surface(LevelHeightAccessor height, RandomState random, int x, int z,
                                      MutableObject<NoiseColumn> column,
                                      Predicate<BlockState> stop);
}
