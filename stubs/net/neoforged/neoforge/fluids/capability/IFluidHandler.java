// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandler: only what this project calls.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

/** Something holding fluid that can be filled and drained. */
public interface IFluidHandler {
    /** Fills up to the stack's amount; returns the amount taken (or that would be taken). */
    int fill(FluidStack resource, FluidAction action);

    FluidStack drain(FluidStack resource, FluidAction action);

    FluidStack drain(int maxDrain, FluidAction action);

    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() { return this == EXECUTE; }
    }
}
