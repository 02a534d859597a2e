// Plain stand-in for the host mod com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity: only what this project calls.
package com.simibubi.create.content.fluids.pipes;

public class FluidPipeBlockEntity {
}
