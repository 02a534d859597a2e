// Plain stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu: only what this project calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slot 0 is the result, 1 to 9 the grid, 10 to 45 the player's inventory. No recipe book is consulted here. */
public class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer craftSlots = new SimpleContainer(9);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }
    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(null, containerId);
        this.access = access;
        // Nothing fills this result slot here; Minecraft's menu sets it from the matching recipe
        // when the grid changes.
        addSlot(new Slot(resultSlots, 0, 124, 35) { @Override public boolean mayPlace(ItemStack stack) { return false; } });
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) addSlot(new Slot(craftSlots, j + i * 3, 30 + j * 18, 17 + i * 18));
        for (int i = 0; i < 3; i++) for (int j = 0; j < 9; j++) addSlot(new Slot(inventory, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
    }
    /**
     * Unlike Minecraft, this doesn't check that the block at pos is still a crafting table.
     */
    @Override public boolean stillValid(Player player) { return access.evaluate((level, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0).orElse(true); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        boolean moved = index < 10 ? moveItemStackTo(stack, 10, 46, true) : moveItemStackTo(stack, 1, 10, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
