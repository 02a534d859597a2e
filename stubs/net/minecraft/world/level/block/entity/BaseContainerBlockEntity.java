// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a fixed row of item slots. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, Nameable, MenuProvider {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) { super(type, pos, state); items = new ItemStack[size]; Arrays.fill(items, ItemStack.EMPTY); }

    protected abstract Component getDefaultName();

    /**
     * The default name is always returned in this stub; Minecraft returns a custom name first when
     * one is set.
     */
    @Override public Component getName() { return getDefaultName(); }
    @Override public Component getDisplayName() { return getName(); }
    /**
     * The player is ignored in this stub, while Minecraft returns null when a lock keeps the
     * player out.
     */
    @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) { return createMenu(containerId, inventory); }
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) { return new ChestMenu(null, containerId, inventory, this, getContainerSize() / 9); }
    @Override public int getContainerSize() { return items.length; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public ItemStack removeItem(int slot, int amount) { ItemStack taken = items[slot].split(amount); if (!taken.isEmpty()) setChanged(); return taken; }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = items[slot]; items[slot] = ItemStack.EMPTY; return s; }
    /**
     * The stack is stored as given in this stub; Minecraft first caps it to the container's
     * maximum stack size.
     */
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; setChanged(); }
    /**
     * Only removal is checked in this stub, while Minecraft also requires the block to still be
     * there and the player to be in reach.
     */
    @Override public boolean stillValid(Player player) { return !isRemoved(); }
    @Override public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    /** The slots that hold something, each stack with its slot number, in an "Items" list (as ContainerHelper writes them). */
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Neither a custom name nor a lock is written or read here, unlike Minecraft.
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) if (!items[i].isEmpty()) { CompoundTag t = (CompoundTag) items[i].save(registries); t.putByte("Slot", (byte) i); list.add(t); }
        tag.put("Items", list);
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        Arrays.fill(items, ItemStack.EMPTY);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) { CompoundTag t = list.getCompound(i); int slot = t.getByte("Slot") & 255; if (slot < items.length) items[slot] = ItemStack.parseOptional(registries, t); }
    }
}
