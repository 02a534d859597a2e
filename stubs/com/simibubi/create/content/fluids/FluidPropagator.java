// Plain stand-in for the host mod com.simibubi.create.content.fluids.FluidPropagator: only what this project calls.
package com.simibubi.create.content.fluids;

public class FluidPropagator {
}
