/*
 * Builds the shared container screen for the genetics lab blocks: three machine slots (two inputs
 * and an output that refuses placement) followed by the 36 player inventory slots. Three synced
 * data values carry the machine kind, a power flag and progress. The kind value in data slot 0
 * decides which items each input slot and shift-click accept. The two-argument constructor gives
 * blank storage and no machine, and the process button only acts on a copy that holds a
 * LabMachine.
 */
package com.obrolio.stellarascent.world.genetics;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Shared menu for the genetics lab machines. */
public final class LabMenu extends AbstractContainerMenu {
    private final Container storage;
    private final ContainerData data;
    private final LabMachine machine;

    public LabMenu(int id, Inventory inventory) {
        // Empty three-slot storage and zeroed data keep the slot layout and indices identical to
        // the full menu; addDataSlots then lets synced values overwrite the zeros.
        this(id, inventory, new SimpleContainer(3), new SimpleContainerData(3), null);
    }

    LabMenu(int id, Inventory inventory, Container storage, ContainerData data, LabMachine machine) {
        super((MenuType) GeneticsContent.MENU.get(), id);
        this.storage = storage;
        this.data = data;
        this.machine = machine;
        addSlot(new Slot(storage, 0, 26, 39) { @Override public boolean mayPlace(ItemStack stack) {
            return kind() == 3 ? stack.is(GeneticsContent.FROZEN.get().asItem()) : stack.is((Item) GeneticsContent.DNA.get());
        } });
        addSlot(new Slot(storage, 1, 62, 39) { @Override public boolean mayPlace(ItemStack stack) {
            return kind() != 0 && kind() != 3 && (stack.is((Item) GeneticsContent.DNA.get()) || stack.is(Items.EGG) || LabMachine.seed(stack));
        } });
        addSlot(new Slot(storage, 2, 134, 39) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
        // Menu indices 3 to 29 map to inventory slots 9 to 35, with rows and columns 18 pixels
        // apart; for example, row 1, column 2 is inventory slot 20 at x 44, y 116.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 98 + row * 18));
        // Hotbar slots 0 to 8 become menu indices 30 to 38, which is why quickMoveStack uses 39 as
        // its end bound.
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 156));
        addDataSlots(data);
    }

    public int thawProgress() { return data.get(2); }
    public boolean processing() { return (kind() == 1 || kind() == 2) && thawProgress() > 0; }
    public int kind() { return data.get(0); }
    public boolean powered() { return data.get(1) != 0; }

    public boolean stillValid(Player player) { return storage.stillValid(player); }
    /**
     * Only button 0 does anything. It also needs a machine and a kind other than 0 and 3, and it
     * returns whatever machine.process() reports; every other case returns false.
     */
    public boolean clickMenuButton(Player player, int id) { return id == 0 && stillValid(player) && machine != null && kind() != 0 && kind() != 3 && machine.process(); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index); if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(); ItemStack copy = stack.copy(); boolean moved;
        // Items in machine slots move into the player range 3 to 38, filling from the hotbar end
        // first. Player items route by kind: frozen stock goes to slot 0 for kind 3, DNA goes to
        // slot 0 (or slots 0 and 1 when kind is 1), and anything else goes only to slot 1 for kind
        // 2.
        if (index < 3) moved = moveItemStackTo(stack, 3, 39, true); else if (kind() == 3 && stack.is(GeneticsContent.FROZEN.get().asItem())) moved = moveItemStackTo(stack, 0, 1, false);
        else if (stack.is((Item) GeneticsContent.DNA.get()) && kind() != 3) moved = moveItemStackTo(stack, 0, kind() == 1 ? 2 : 1, false);
        else moved = kind() == 2 && moveItemStackTo(stack, 1, 2, false);
        // Returning EMPTY when nothing moved ends the shift-click; otherwise the copy reports the
        // stack as it was before the move.
        if (!moved) return ItemStack.EMPTY; if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged(); return copy;
    }
}
