// Plain stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: only what this project calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** Slots of items that automation can insert into and extract from. */
public interface IItemHandler {
    /** Returns what is left of the stack after inserting (all of it if nothing fits). */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was (or would be) taken out of the slot. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
