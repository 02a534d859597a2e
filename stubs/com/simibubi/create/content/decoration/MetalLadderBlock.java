// Plain stand-in for the host mod com.simibubi.create.content.decoration.MetalLadderBlock: only what this project calls.
package com.simibubi.create.content.decoration;

public class MetalLadderBlock {
}
