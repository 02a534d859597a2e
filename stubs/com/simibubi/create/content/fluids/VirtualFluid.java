// Plain stand-in for the host mod com.simibubi.create.content.fluids.VirtualFluid: only what this project calls.
package com.simibubi.create.content.fluids;

import net.neoforged.neoforge.fluids.BaseFlowingFluid;

/** A fluid that exists only in tanks and pipes, never as a placed block. */
public class VirtualFluid extends BaseFlowingFluid {
    public VirtualFluid(Properties properties, boolean source) { super(properties, source); }

    public static VirtualFluid createSource(Properties properties) { return new VirtualFluid(properties, true); }
    public static VirtualFluid createFlowing(Properties properties) { return new VirtualFluid(properties, false); }
}
