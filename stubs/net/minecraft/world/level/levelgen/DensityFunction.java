// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunction: only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    double compute(FunctionContext context);
    void fillArray(double[] values, ContextProvider context);
    DensityFunction mapAll(Visitor visitor);
    double minValue();
    double maxValue();
    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /**
     * Lacks the getBlender default that Minecraft's FunctionContext has.
     */
    interface FunctionContext {
        int blockX();
        int blockY();
        int blockZ();
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);
        void fillAllDirectly(double[] values, DensityFunction function);
    }

    interface SimpleFunction extends DensityFunction {
        @Override default void fillArray(double[] values, ContextProvider context) { context.fillAllDirectly(values, this); }
        @Override default DensityFunction mapAll(Visitor visitor) { return visitor.apply(this); }
    }

    /**
     * Lacks Minecraft's visitNoise default.
     */
    @FunctionalInterface
    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {}
}
