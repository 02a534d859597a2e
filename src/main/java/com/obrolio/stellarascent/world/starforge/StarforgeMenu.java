/*
 * Backs the starforge screen with two storage slots, the player's 36 inventory slots and three
 * synced numbers. Slot 0 takes only antimatter and slot 1 takes nothing by hand. The block side
 * passes its own container and data, while the client builds empty ones that syncing fills.
 */
package com.obrolio.stellarascent.world.starforge;

import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.research.ResearchService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class StarforgeMenu extends AbstractContainerMenu {
    private final Container storage;
    private final ContainerData data;

    public StarforgeMenu(int id, Inventory inventory) {
        // Client constructor: the sizes 2 and 3 must match the server's container and data, or
        // slot and data indices would not line up.
        this(id, inventory, new SimpleContainer(2), new SimpleContainerData(3), null);
    }

    public StarforgeMenu(int id, Inventory inventory, Container storage, ContainerData data, StarforgeBlockEntity owner) {
        super(StarforgeContent.MENU.get(), id);
        this.storage = storage;
        this.data = data;
        // Slot 0: antimatter input
        addSlot(new Slot(storage, 0, 52, 51) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(ModItems.ANTIMATTER.get());
            }
        });
        // Slot 1: dark matter output
        addSlot(new Slot(storage, 1, 174, 51) {
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            // Also runs from quickMoveStack, so shift-clicking dark matter out records the
            // research event too, though only on the server.
            public void onTake(Player player, ItemStack stack) {
                super.onTake(player, stack);
                if (player instanceof ServerPlayer serverPlayer && stack.is(StarforgeContent.DARK_MATTER_ITEM.get())) {
                    ResearchService.event(serverPlayer, "dark_matter", "once");
                }
            }
        });
        // Menu slots 2–28 map to inventory indices 9–35 and slots 29–37 to the hotbar (0–8); e.g.
        // row 1, column 3 is inventory index 21 at x 98, y 134.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 44 + column * 18, 116 + row * 18));
        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 44 + column * 18, 174));
        addDataSlots(data);
    }

    public boolean stellar() { return data.get(0) != 0; }
    public int progress() { return data.get(1); }
    public boolean working() { return data.get(2) != 0; }
    public boolean stillValid(Player player) { return storage.stillValid(player); }

    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // End indices are exclusive: output goes to any player slot 2–37, filled from the end,
        // while inventory items move only if they are antimatter and only into slot 0.
        boolean moved = index < 2
                ? moveItemStackTo(stack, 2, 38, true)
                : stack.is(ModItems.ANTIMATTER.get()) && moveItemStackTo(stack, 0, 1, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        // The moved amount is the before-minus-after count, e.g. 10 copied with 6 left reports 4
        // taken.
        slot.onTake(player, copy.copyWithCount(copy.getCount() - stack.getCount()));
        return copy;
    }
}
