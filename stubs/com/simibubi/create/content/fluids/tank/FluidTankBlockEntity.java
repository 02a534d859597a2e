// Plain stand-in for the host mod com.simibubi.create.content.fluids.tank.FluidTankBlockEntity: only what this project calls.
package com.simibubi.create.content.fluids.tank;

public class FluidTankBlockEntity {
}
