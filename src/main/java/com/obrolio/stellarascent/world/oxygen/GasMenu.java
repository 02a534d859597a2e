package com.obrolio.stellarascent.world.oxygen;

import com.simibubi.create.content.equipment.armor.BacktankItem;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The gas tank menu: nine charging slots that refill helmets, jetpacks and backtanks from the
 * tank, the player inventory, and the stored air amount sent as two 16-bit halves.
 */
public final class GasMenu extends AbstractContainerMenu {
    private final Container charging;
    private final ContainerData data;

    public GasMenu(int id, Inventory inventory) {
        // Client-side menu: an empty local container and data slots that the server's sync fills
        // in.
        this(id, inventory, new SimpleContainer(9), new SimpleContainerData(2));
    }

    GasMenu(int id, Inventory inventory, Container charging, ContainerData data) {
        super((MenuType) OxygenContent.MENU.get(), id);
        this.charging = charging;
        this.data = data;
        for (int i = 0; i < 9; i++)
            addSlot(new Slot(charging, i, 8 + i * 18, 50) {
                @Override public boolean mayPlace(ItemStack stack) { return chargeable(stack); }
            });
        // Player inventory, menu slots 9..44: main grid, then hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
        // Inventory indices 0..8 are the hotbar and become menu slots 36..44.
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        // Each data slot is sent as a 16-bit value, so the amount travels as two halves.
        addDataSlots(data);
    }

    /** Only items that carry air can be charged: helmets, jetpacks and Create backtanks. */
    static boolean chargeable(ItemStack stack) {
        return stack.getItem() instanceof SpaceHelmet || stack.getItem() instanceof SpaceJetpack
                || stack.getItem() instanceof BacktankItem;
    }

    /** The stored air in millibuckets, joined from the two unsigned 16-bit halves. */
    public int amount() {
        // Masking undoes sign extension of a half at or above 32768. Example: 70000 = low 4464 +
        // high 1 << 16.
        return (data.get(0) & 0xFFFF) | (data.get(1) & 0xFFFF) << 16;
    }

    @Override
    public boolean stillValid(Player player) { return charging.stillValid(player); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // A charging slot empties into slots 9..44 starting from the end, so the hotbar fills
        // first. Inventory items go to the charging slots only if chargeable.
        boolean moved = index < 9 ? moveItemStackTo(stack, 9, 45, true)
                : chargeable(stack) && moveItemStackTo(stack, 0, 9, false);
        // EMPTY tells the caller that nothing moved, which ends a shift-click.
        if (!moved) return ItemStack.EMPTY;
        // An emptied slot is cleared through setByPlayer. A partly moved stack only marks the slot
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
