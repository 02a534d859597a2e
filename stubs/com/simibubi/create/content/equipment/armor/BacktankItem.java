// Plain stand-in for the host mod com.simibubi.create.content.equipment.armor.BacktankItem: only what this project calls.
package com.simibubi.create.content.equipment.armor;

import net.minecraft.world.item.Item;

public class BacktankItem extends Item {
    public BacktankItem(Properties properties) { super(properties); }
}
