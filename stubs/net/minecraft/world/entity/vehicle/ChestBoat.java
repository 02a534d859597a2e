// Plain stand-in for Minecraft's net.minecraft.world.entity.vehicle.ChestBoat: only what this project calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ChestBoat extends Boat {
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(27, ItemStack.EMPTY);

    public ChestBoat(EntityType<? extends Boat> type, Level level) { super(type, level); }
    public ItemStack getItem(int slot) { return itemStacks.get(slot); }
    public void setItem(int slot, ItemStack stack) { itemStacks.set(slot, stack); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < itemStacks.size(); i++) if (!itemStacks.get(i).isEmpty()) { CompoundTag t = (CompoundTag) itemStacks.get(i).save(registryAccess()); t.putByte("Slot", (byte) i); list.add(t); }
        tag.put("Items", list);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // Slots missing from the list keep their old stacks here, but Minecraft clears the chest
        // before loading and can read a loot table instead.
        net.minecraft.nbt.ListTag list = tag.getList("Items", 10);
        for (int i = 0; i < list.size(); i++) { CompoundTag t = list.getCompound(i); int slot = t.getByte("Slot") & 255; if (slot < itemStacks.size()) itemStacks.set(slot, ItemStack.parseOptional(registryAccess(), t)); }
    }
}
