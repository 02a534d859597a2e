// Plain stand-in for the host mod com.simibubi.create.content.equipment.armor.BacktankUtil: only what this project calls.
package com.simibubi.create.content.equipment.armor;

import net.minecraft.world.item.ItemStack;

public class BacktankUtil {
    /** Air a backtank holds when full: 900 units, as Create's default config. */
    public static int maxAir(ItemStack backtank) { return 900; }
}
