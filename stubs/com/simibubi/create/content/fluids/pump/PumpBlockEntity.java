// Plain stand-in for the host mod com.simibubi.create.content.fluids.pump.PumpBlockEntity: only what this project calls.
package com.simibubi.create.content.fluids.pump;

public class PumpBlockEntity {
}
