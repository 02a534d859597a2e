// Plain stand-in for the host mod com.simibubi.create.content.fluids.PipeAttachmentModel: only what this project calls.
package com.simibubi.create.content.fluids;

public class PipeAttachmentModel {
}
