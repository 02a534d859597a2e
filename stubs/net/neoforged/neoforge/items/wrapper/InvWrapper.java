// Plain stand-in for NeoForge's net.neoforged.neoforge.items.wrapper.InvWrapper: only what this project calls.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Exposes a container's slots as an item handler. */
public class InvWrapper implements IItemHandler {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !inv.canPlaceItem(slot, stack)) return stack;
        ItemStack present = inv.getItem(slot);
        if (!present.isEmpty() && !ItemStack.isSameItemSameComponents(present, stack)) return stack;
        int limit = Math.min(inv.getMaxStackSize(), stack.getMaxStackSize());
        int moved = Math.min(limit - present.getCount(), stack.getCount());
        if (moved <= 0) return stack;
        if (!simulate) { inv.setItem(slot, stack.copyWithCount(present.getCount() + moved)); inv.setChanged(); }
        return stack.copyWithCount(stack.getCount() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack present = inv.getItem(slot);
        if (amount <= 0 || present.isEmpty()) return ItemStack.EMPTY;
        int moved = Math.min(amount, present.getCount());
        // Writes the slot with setItem; NeoForge takes items out through removeItem.
        if (!simulate) { inv.setItem(slot, present.copyWithCount(present.getCount() - moved)); inv.setChanged(); }
        return present.copyWithCount(moved);
    }
}
