// Plain stand-in for the host mod com.simibubi.create.content.equipment.wrench.WrenchItem: only what this project calls.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.item.Item;

public class WrenchItem extends Item {
    public WrenchItem(Properties properties) { super(properties); }
}
