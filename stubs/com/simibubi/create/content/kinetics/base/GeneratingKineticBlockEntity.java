// Plain stand-in for the host mod com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity: only what this project calls.
package com.simibubi.create.content.kinetics.base;

public class GeneratingKineticBlockEntity {
}
