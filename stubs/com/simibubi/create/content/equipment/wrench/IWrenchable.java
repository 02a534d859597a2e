// Plain stand-in for the host mod com.simibubi.create.content.equipment.wrench.IWrenchable: only what this project calls.
package com.simibubi.create.content.equipment.wrench;

public interface IWrenchable {
}
