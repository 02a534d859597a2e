// Plain stand-in for the host mod com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity: only what this project calls.
package com.simibubi.create.content.kinetics.crafter;

public class MechanicalCrafterBlockEntity {
}
