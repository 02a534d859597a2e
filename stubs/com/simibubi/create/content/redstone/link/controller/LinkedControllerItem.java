// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.controller.LinkedControllerItem: only what this project calls.
package com.simibubi.create.content.redstone.link.controller;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import java.util.List;

/** A controller holding 6 buttons, each bound to a pair of frequency items (12 slots). */
public class LinkedControllerItem extends Item {
    public LinkedControllerItem(Properties properties) { super(properties); }

    /** The frequency pair of a button: slots 2n and 2n + 1 of the controller's items. */
    public static Couple<RedstoneLinkNetworkHandler.Frequency> toFrequency(ItemStack controller, int slot) {
        ItemContainerContents contents = controller.getOrDefault(AllDataComponents.LINKED_CONTROLLER_ITEMS, ItemContainerContents.EMPTY);
        List<ItemStack> items = contents.stream().toList();
        ItemStack first = 2 * slot < items.size() ? items.get(2 * slot) : ItemStack.EMPTY;
        ItemStack second = 2 * slot + 1 < items.size() ? items.get(2 * slot + 1) : ItemStack.EMPTY;
        return Couple.create(RedstoneLinkNetworkHandler.Frequency.of(first), RedstoneLinkNetworkHandler.Frequency.of(second));
    }
}
