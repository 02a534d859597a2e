// Plain stand-in for the host mod de.maxhenkel.corpse.corelib.death.Death: only what this project calls.
package de.maxhenkel.corpse.corelib.death;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import java.util.UUID;

/** One player's death: who, and the items they had, by inventory part. */
public class Death {
    private UUID id, playerUUID;
    private final NonNullList<ItemStack> mainInventory = NonNullList.withSize(36, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armorInventory = NonNullList.withSize(4, ItemStack.EMPTY);
    private final NonNullList<ItemStack> offHandInventory = NonNullList.withSize(1, ItemStack.EMPTY);
    private final NonNullList<ItemStack> additionalItems = NonNullList.create();
    private final NonNullList<ItemStack> equipment = NonNullList.withSize(6, ItemStack.EMPTY);

    public Death(UUID id, UUID playerUUID) { this.id = id; this.playerUUID = playerUUID; }

    public UUID getId() { return id; }
    public UUID getPlayerUUID() { return playerUUID; }
    public NonNullList<ItemStack> getMainInventory() { return mainInventory; }
    public NonNullList<ItemStack> getArmorInventory() { return armorInventory; }
    public NonNullList<ItemStack> getOffHandInventory() { return offHandInventory; }
    public NonNullList<ItemStack> getAdditionalItems() { return additionalItems; }
    public NonNullList<ItemStack> getEquipment() { return equipment; }
    /** Every item of the main, armour, off-hand and additional parts. */
    public NonNullList<ItemStack> getAllItems() {
        NonNullList<ItemStack> all = NonNullList.create();
        all.addAll(mainInventory); all.addAll(armorInventory); all.addAll(offHandInventory); all.addAll(additionalItems);
        return all;
    }

    public CompoundTag toNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id); tag.putUUID("PlayerUuid", playerUUID);
        tag.put("MainInventory", save(registries, mainInventory)); tag.put("ArmorInventory", save(registries, armorInventory));
        tag.put("OffHandInventory", save(registries, offHandInventory)); tag.put("AdditionalItems", save(registries, additionalItems));
        tag.put("Equipment", save(registries, equipment));
        return tag;
    }
    public static Death fromNBT(HolderLookup.Provider registries, CompoundTag tag) {
        if (!tag.hasUUID("Id")) return null;
        Death d = new Death(tag.getUUID("Id"), tag.getUUID("PlayerUuid"));
        load(registries, tag.getList("MainInventory", Tag.TAG_COMPOUND), d.mainInventory);
        load(registries, tag.getList("ArmorInventory", Tag.TAG_COMPOUND), d.armorInventory);
        load(registries, tag.getList("OffHandInventory", Tag.TAG_COMPOUND), d.offHandInventory);
        load(registries, tag.getList("Equipment", Tag.TAG_COMPOUND), d.equipment);
        for (Tag t : tag.getList("AdditionalItems", Tag.TAG_COMPOUND)) d.additionalItems.add(ItemStack.parseOptional(registries, ((CompoundTag) t).getCompound("Item")));
        return d;
    }

    private static ListTag save(HolderLookup.Provider registries, NonNullList<ItemStack> items) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag slot = new CompoundTag();
            slot.putInt("Slot", i); slot.put("Item", items.get(i).save(registries));
            list.add(slot);
        }
        return list;
    }
    private static void load(HolderLookup.Provider registries, ListTag list, NonNullList<ItemStack> into) {
        for (Tag t : list) {
            CompoundTag slot = (CompoundTag) t;
            int i = slot.getInt("Slot");
            if (i >= 0 && i < into.size()) into.set(i, ItemStack.parseOptional(registries, slot.getCompound("Item")));
        }
    }
}
