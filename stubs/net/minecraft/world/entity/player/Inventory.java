// Plain stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: only what this project calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;

/** Slots 0 to 35 are the main inventory (0 to 8 the hotbar), 36 to 39 armour, 40 the off hand. */
public class Inventory implements Container, Nameable {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }
    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }
    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() { for (List<ItemStack> c : compartments) for (ItemStack s : c) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { for (List<ItemStack> c : compartments) { if (slot < c.size()) return c.get(slot); slot -= c.size(); } return ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { for (List<ItemStack> c : compartments) { if (slot < c.size()) { c.set(slot, stack); return; } slot -= c.size(); } }
    @Override public ItemStack removeItem(int slot, int amount) { ItemStack s = getItem(slot); return s.isEmpty() ? ItemStack.EMPTY : s.split(amount); }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); setItem(slot, ItemStack.EMPTY); return s; }
    /**
     * Empty here; Minecraft counts each change in a counter.
     */
    @Override public void setChanged() {}
    /**
     * The asking player is ignored here; Minecraft also requires that player to be within reach of
     * this inventory's owner.
     */
    @Override public boolean stillValid(Player player) { return !this.player.isRemoved(); }
    @Override public void clearContent() { for (List<ItemStack> c : compartments) for (int i = 0; i < c.size(); i++) c.set(i, ItemStack.EMPTY); }
    @Override public Component getName() { return Component.translatable("container.inventory"); }
    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    public boolean contains(ItemStack stack) { for (List<ItemStack> c : compartments) for (ItemStack s : c) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true; return false; }
    public boolean contains(Predicate<ItemStack> test) { for (List<ItemStack> c : compartments) for (ItemStack s : c) if (test.test(s)) return true; return false; }
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Unlike Minecraft, which tries the selected slot and then the off hand first, merging
        // here only scans the main slots in order.
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack in = items.get(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) { int n = Math.min(stack.getCount(), Math.min(getMaxStackSize(), in.getMaxStackSize()) - in.getCount()); if (n > 0) { in.grow(n); stack.shrink(n); } }
        }
        while (!stack.isEmpty()) { int free = getFreeSlot(); if (free < 0) return false; items.set(free, stack.split(stack.getMaxStackSize())); }
        return true;
    }
    public void placeItemBackInInventory(ItemStack stack) { if (!add(stack) && !stack.isEmpty()) player.drop(stack, false); }
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            CompoundTag t = (CompoundTag) s.save(player.registryAccess());
            t.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : 150));
            list.add(t);
        }
        return list;
    }
    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            ItemStack s = ItemStack.parseOptional(player.registryAccess(), t);
            if (slot < 36) items.set(slot, s); else if (slot >= 100 && slot < 104) armor.set(slot - 100, s); else if (slot == 150) offhand.set(0, s);
        }
    }
}
