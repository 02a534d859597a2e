// Plain stand-in for the host mod com.simibubi.create.content.equipment.wrench.WrenchItem: only what this project calls.
package com.simibubi.create.content.equipment.wrench;

public class WrenchItem {
}
