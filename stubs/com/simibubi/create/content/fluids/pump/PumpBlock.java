// Plain stand-in for the host mod com.simibubi.create.content.fluids.pump.PumpBlock: only what this project calls.
package com.simibubi.create.content.fluids.pump;

public class PumpBlock {
}
