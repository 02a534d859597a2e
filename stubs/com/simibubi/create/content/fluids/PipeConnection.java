// Plain stand-in for the host mod com.simibubi.create.content.fluids.PipeConnection: only what this project calls.
package com.simibubi.create.content.fluids;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.FluidStack;

/** One face of a fluid-carrying block: its pressure each way and the fluid it offers. */
public class PipeConnection {
    public final Direction side;
    private final Couple<Float> pressure = Couple.create(0f, 0f);
    private FluidStack providedFluid = FluidStack.EMPTY;
    private boolean flow, network;

    public PipeConnection(Direction side) { this.side = side; }

    public Couple<Float> getPressure() { return pressure; }
    /**
     * Flow and network are never set, so both stay false.
     */
    public boolean hasFlow() { return flow; }
    public boolean hasNetwork() { return network; }
    public FluidStack getProvidedFluid() { return providedFluid; }
}
