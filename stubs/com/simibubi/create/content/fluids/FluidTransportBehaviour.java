// Plain stand-in for the host mod com.simibubi.create.content.fluids.FluidTransportBehaviour: only what this project calls.
package com.simibubi.create.content.fluids;

public class FluidTransportBehaviour {
    public static class AttachmentTypes {}
}
