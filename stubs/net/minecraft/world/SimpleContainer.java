// Plain stand-in for Minecraft's net.minecraft.world.SimpleContainer: only what this project calls.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) { items = new ItemStack[size]; java.util.Arrays.fill(items, ItemStack.EMPTY); }
    @Override public int getContainerSize() { return items.length; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) { ItemStack out = getItem(slot).split(amount); if (!out.isEmpty()) setChanged(); return out; }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = items[slot]; items[slot] = ItemStack.EMPTY; return s; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; setChanged(); }
    /**
     * Does nothing here; Minecraft's SimpleContainer tells each of its added listeners.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    /** Merges the stack into matching stacks, then into empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) if (!items[i].isEmpty() && ItemStack.isSameItemSameComponents(items[i], rest)) {
            int moved = Math.min(rest.getCount(), items[i].getMaxStackSize() - items[i].getCount());
            if (moved > 0) { items[i].grow(moved); rest.shrink(moved); }
        }
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) if (items[i].isEmpty()) { items[i] = rest; rest = ItemStack.EMPTY; }
        setChanged();
        return rest;
    }
    @Override public void clearContent() { java.util.Arrays.fill(items, ItemStack.EMPTY); setChanged(); }
    /**
     * Unlike Minecraft's SimpleContainer, which saves stacks with no slot index and reloads them
     * in order through addItem, this stub writes a Slot byte and puts each stack back in its own
     * slot.
     */
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) if (!items[i].isEmpty()) { CompoundTag t = (CompoundTag) items[i].save(registries); t.putByte("Slot", (byte) i); list.add(t); }
        return list;
    }
    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) { CompoundTag t = list.getCompound(i); int slot = t.getByte("Slot") & 255; if (slot < items.length) items[slot] = ItemStack.parseOptional(registries, t); }
    }
}
