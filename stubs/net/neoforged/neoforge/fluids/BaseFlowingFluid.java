// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.BaseFlowingFluid: only what this project calls.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.level.material.Fluid;

/** A fluid with a source and a flowing form that share one FluidType. */
public abstract class BaseFlowingFluid extends Fluid {
    private final Supplier<? extends FluidType> fluidType;
    private final Supplier<? extends Fluid> source;
    private final Supplier<? extends Fluid> flowing;

    protected BaseFlowingFluid(Properties properties, boolean isSource) {
        super(isSource, null, properties.tickRate);
        this.fluidType = properties.fluidType;
        this.source = properties.source;
        this.flowing = properties.flowing;
    }

    public FluidType getFluidType() { return fluidType.get(); }

    /** The source and the flowing form count as the same fluid. */
    @Override
    public boolean isSame(Fluid other) { return other == source.get() || other == flowing.get(); }

    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) { super(properties, true); }
    }

    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) { super(properties, false); }
    }

    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;
        private final Supplier<? extends Fluid> source;
        private final Supplier<? extends Fluid> flowing;
        /**
         * This value is stored but never read in this stub, unlike NeoForge, where it and
         * levelDecreasePerBlock set how far the flow looks for a slope and how much its level
         * drops per block.
         */
        private int slopeFindDistance = 4;
        private int levelDecreasePerBlock = 1;
        private int tickRate = 5;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> source, Supplier<? extends Fluid> flowing) { this.fluidType = fluidType; this.source = source; this.flowing = flowing; }

        public Properties slopeFindDistance(int slopeFindDistance) { this.slopeFindDistance = slopeFindDistance; return this; }

        public Properties levelDecreasePerBlock(int levelDecreasePerBlock) { this.levelDecreasePerBlock = levelDecreasePerBlock; return this; }

        public Properties tickRate(int tickRate) { this.tickRate = tickRate; return this; }
    }
}
