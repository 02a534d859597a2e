/*
 * Defines the space helmet armor item, whose oxygen is an integer count of seconds kept under the
 * key Oxygen in the stack's custom data. Reads and writes clamp the value to 0..CAPACITY. The
 * creative variant always reports full and ignores writes. The durability bar and the tooltip are
 * both derived from the current air value.
 */
package com.obrolio.stellarascent.world.oxygen;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.Unbreakable;

/** Dyeable helmet that stores oxygen in its custom data; the creative variant never runs out. */
public final class SpaceHelmet extends ArmorItem {
    public static final int CAPACITY = 1200; // seconds of air (20 minutes)
    public final boolean creative;

    public SpaceHelmet() { this(false); }
    public SpaceHelmet(boolean creative) {
        // Uses iron material stats but adds the unbreakable component and fire resistance, so the
        // durability value never drains.
        super(ArmorMaterials.IRON, Type.HELMET, new Item.Properties()
                .durability(Type.HELMET.getDurability(15)).component(DataComponents.UNBREAKABLE, new Unbreakable(true))
                .fireResistant());
        this.creative = creative;
    }
    /**
     * Dyeing is handled through the DYED_COLOR component; getColor returns -1 when the stack is
     * undyed.
     */
    public boolean hasCustomColor(ItemStack stack) { return stack.has(DataComponents.DYED_COLOR); }
    public int getColor(ItemStack stack) { return DyedItemColor.getOrDefault(stack, -1); }
    public void clearColor(ItemStack stack) { stack.remove(DataComponents.DYED_COLOR); }
    public void setColor(ItemStack stack, int color) { stack.set(DataComponents.DYED_COLOR, new DyedItemColor(color, true)); }

    public static boolean infinite(ItemStack stack) { return stack.getItem() instanceof SpaceHelmet h && h.creative; }
    /**
     * A stack with no Oxygen key reads as 0, so a freshly made non-creative helmet starts empty.
     */
    public static int air(ItemStack stack) {
        return infinite(stack) ? CAPACITY :
            Math.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("Oxygen"), 0, CAPACITY);
    }
    public static void air(ItemStack stack, int value) {
        if (infinite(stack)) return;
        // Copies the existing tag and writes a new CustomData, so other custom keys survive the
        // update.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt("Oxygen", Math.clamp(value, 0, CAPACITY));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
        return ResourceLocation.fromNamespaceAndPath("stellarascent", "textures/block/equipment_materials.png");
    }
    @Override public boolean isEnchantable(ItemStack stack) { return true; }
    @Override public boolean isBarVisible(ItemStack stack) { return true; }
    /**
     * The bar is 13 pixels wide at full air; for example, 600 of 1200 gives 6.5, which rounds to
     * 7.
     */
    @Override public int getBarWidth(ItemStack stack) { return Math.round(13F * air(stack) / CAPACITY); }
    @Override public int getBarColor(ItemStack stack) { return 0x55DDFF; }
    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal(infinite(stack)
            ? "Unlimited oxygen"
            : "Oxygen: " + air(stack) + " / " + CAPACITY + " seconds"));
    }
}
