// Plain stand-in for the host mod com.simibubi.create.content.equipment.armor.BacktankUtil: only what this project calls.
package com.simibubi.create.content.equipment.armor;

public class BacktankUtil {
}
