// Plain stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what this project calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private final List<DataSlot> dataSlotList = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }
    public MenuType<?> getType() { if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type"); return menuType; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlotList.add(slot); return slot; }
    /** Sets a synced data value by its index over the added container data, then the single data slots. */
    public void setData(int id, int value) { for (ContainerData data : dataSlots) { if (id < data.getCount()) { data.set(id, value); return; } id -= data.getCount(); } if (id >= 0 && id < dataSlotList.size()) dataSlotList.get(id).set(value); }
    public boolean clickMenuButton(Player player, int id) { return false; }
    public Slot getSlot(int index) { return slots.get(index); }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    /**
     * Nothing is sent to clients in this stub, but Minecraft pushes changed slots and data to its
     * listeners.
     */
    public void broadcastChanges() {}
    public void slotsChanged(net.minecraft.world.Container container) { broadcastChanges(); }
    public void removed(Player player) { if (!carried.isEmpty()) { player.drop(carried, false); carried = ItemStack.EMPTY; } }

    public void clicked(int slotId, int button, ClickType type, Player player) {
        // A click outside the slots is ignored here, but in Minecraft a click outside the window
        // drops the carried stack.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        // Quick move runs once here, but Minecraft repeats it while the slot still holds the same
        // item.
        if (type == ClickType.QUICK_MOVE) { quickMoveStack(player, slotId); return; }
        // Only pickup and quick-move clicks do anything here, but Minecraft also handles swap,
        // clone, throw, pick-up-all and drag clicks.
        if (type != ClickType.PICKUP) return;
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) { if (!inSlot.isEmpty() && slot.mayPickup(player)) { carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2); slot.onTake(player, carried); } }
        else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty()) { int n = button == 0 ? carried.getCount() : 1; slot.set(carried.split(Math.min(n, slot.getMaxStackSize(carried)))); }
            else if (ItemStack.isSameItemSameComponents(inSlot, carried)) { int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount()); carried.shrink(n); inSlot.grow(n); slot.setChanged(); }
            else { slot.set(carried); carried = inSlot; }
        }
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.getMaxStackSize() > 1) for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            ItemStack in = slot.getItem();
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(stack, in)) {
                int room = slot.getMaxStackSize(in) - in.getCount();
                if (room > 0) { int n = Math.min(room, stack.getCount()); stack.shrink(n); in.grow(n); slot.setChanged(); moved = true; }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) { slot.set(stack.split(slot.getMaxStackSize(stack))); moved = true; break; }
        }
        return moved;
    }
}
