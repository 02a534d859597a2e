// Plain stand-in for the host mod com.simibubi.create.content.equipment.armor.BacktankItem: only what this project calls.
package com.simibubi.create.content.equipment.armor;

public class BacktankItem {
}
