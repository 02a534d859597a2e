// Plain stand-in for the host mod com.simibubi.create.content.fluids.pipes.FluidPipeBlock: only what this project calls.
package com.simibubi.create.content.fluids.pipes;

public class FluidPipeBlock {
}
