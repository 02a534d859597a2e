// Plain stand-in for the host mod com.simibubi.create.AllDataComponents: only what this project calls.
package com.simibubi.create;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.component.ItemContainerContents;

public class AllDataComponents {
    /** Air held in a backtank, in units. */
    public static final DataComponentType<Integer> BACKTANK_AIR = new DataComponentType<>() {};
    /** The frequency items of a linked controller. */
    public static final DataComponentType<ItemContainerContents> LINKED_CONTROLLER_ITEMS = new DataComponentType<>() {};
}
