// Plain stand-in for Minecraft's net.minecraft.world.item.ArmorItem: only what this project calls.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) { super(properties.stacksTo(1)); this.material = material; this.type = type; }
    public Type getType() { return type; }
    /**
     * Only iron ingots for iron and leather for leather count here; Minecraft asks each material's
     * repair ingredient instead.
     */
    @Override public boolean isValidRepairItem(ItemStack stack, ItemStack candidate) { return material == ArmorMaterials.IRON && candidate.is(Items.IRON_INGOT) || material == ArmorMaterials.LEATHER && candidate.is(Items.LEATHER); }
    @Override public ItemAttributeModifiers getDefaultAttributeModifiers() {
        return new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(Attributes.ARMOR, material.value().getDefense(type), type.getSlot()),
                new ItemAttributeModifiers.Entry(Attributes.ARMOR_TOUGHNESS, material.value().toughness(), type.getSlot())));
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11), CHESTPLATE(EquipmentSlot.CHEST, 16), LEGGINGS(EquipmentSlot.LEGS, 15), BOOTS(EquipmentSlot.FEET, 13), BODY(EquipmentSlot.BODY, 16);

        private final EquipmentSlot slot;
        private final int durability;

        Type(EquipmentSlot slot, int durability) { this.slot = slot; this.durability = durability; }
        public EquipmentSlot getSlot() { return slot; }
        public int getDurability(int multiplier) { return durability * multiplier; }
    }
}
