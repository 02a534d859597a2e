// Plain stand-in for the host mod com.simibubi.create.content.kinetics.base.KineticBlock: only what this project calls.
package com.simibubi.create.content.kinetics.base;

public class KineticBlock {
}
