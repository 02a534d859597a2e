// Plain stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what this project calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final boolean source;
    private final Supplier<Block> legacyBlock;
    private final FluidState defaultState;

    private final int tickDelay;

    public Fluid(boolean source, Supplier<Block> legacyBlock, int tickDelay) { this.source = source; this.legacyBlock = legacyBlock; this.tickDelay = tickDelay; this.defaultState = new FluidState(this, source ? 8 : 0); }

    /**
     * Ignores falling, unlike Minecraft's.
     */
    public FluidState getSource(boolean falling) { return defaultFluidState(); }
    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSource(FluidState state) { return source && state.getType() == this; }
    /**
     * The level is ignored; Minecraft's lava ticks every 10 rather than 30 in ultra-warm
     * dimensions.
     */
    public int getTickDelay(LevelReader level) { return tickDelay; }
    public boolean isSame(Fluid other) { return other == this; }
    protected BlockState createLegacyBlock(FluidState state) { return legacyBlock == null ? Blocks.AIR.defaultBlockState() : legacyBlock.get().defaultBlockState(); }
}
