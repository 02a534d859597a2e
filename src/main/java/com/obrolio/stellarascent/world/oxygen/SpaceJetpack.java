/*
 * Defines the chest-slot jetpack item, which keeps an air count under JetAir and an on/off flag
 * under JetActive in the stack's custom data. Air reads and writes clamp to 0..CAPACITY, and the
 * creative variant reports full and ignores writes. active combines the flag, remaining air and
 * the player's state. The two toggle methods flip the flag, and only toggle also shows a status
 * message.
 */
package com.obrolio.stellarascent.world.oxygen;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;

/** Chest-slot space jetpack that stores pressurized air and an on/off flag in its custom data. */
public final class SpaceJetpack extends ArmorItem {
    public static final double SPACE_ACCELERATION = 8.0;
    public static final double SPACE_IMPULSE = .4;
    public static final int CAPACITY = 6000;
    public final boolean creative;

    public SpaceJetpack() { this(false); }
    public SpaceJetpack(boolean creative) {
        super(ArmorMaterials.IRON, Type.CHESTPLATE, new Item.Properties()
                .durability(Type.CHESTPLATE.getDurability(15)).component(DataComponents.UNBREAKABLE, new Unbreakable(true))
                .fireResistant());
        this.creative = creative;
    }
    /**
     * A missing JetAir key reads as 0, so a new non-creative jetpack starts empty.
     */
    public static int air(ItemStack stack) {
        return infinite(stack) ? CAPACITY : Math.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("JetAir"), 0, CAPACITY);
    }
    public static boolean infinite(ItemStack stack) { return stack.getItem() instanceof SpaceJetpack jet && jet.creative; }
    public static void air(ItemStack stack, int value) {
        if (infinite(stack)) return;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putInt("JetAir", Math.clamp(value, 0, CAPACITY));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
    /**
     * Requires both a jetpack item and a set flag, so a creative jetpack also has to be switched
     * on.
     */
    public static boolean enabled(ItemStack stack) {
        return stack.getItem() instanceof SpaceJetpack && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBoolean("JetActive");
    }
    /**
     * The air check always passes for a creative jetpack because air reports CAPACITY for it.
     */
    public static boolean active(Player player) {
        var stack = player.getItemBySlot(EquipmentSlot.CHEST);
        return enabled(stack) && air(stack) > 0 && !player.isSleeping() && !player.isPassenger();
    }
    /**
     * Does nothing unless a jetpack is worn in the chest slot.
     */
    public static void toggle(Player player) {
        var stack = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!(stack.getItem() instanceof SpaceJetpack)) return;
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean("JetActive", !enabled(stack));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // enabled is read again after the write, so the action-bar message shows the new state.
        player.displayClientMessage(Component.literal("Space jetpack: " + (enabled(stack) ? "ON" : "OFF") + " \u2014 air " + air(stack) + " / " + CAPACITY), true);
    }
    /**
     * Flips the flag exactly like toggle but sends no message.
     */
    public static void toggleLocal(Player player) {
        var stack = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!(stack.getItem() instanceof SpaceJetpack)) return;
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean("JetActive", !enabled(stack));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    @Override public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                                      ArmorMaterial.Layer layer, boolean inner) {
        return ResourceLocation.fromNamespaceAndPath("stellarascent", "textures/block/equipment_materials.png");
    }
    @Override public boolean isEnchantable(ItemStack stack) { return true; }
    @Override public boolean isBarVisible(ItemStack stack) { return true; }
    /**
     * The bar is 13 pixels wide at full air; for example, 3000 of 6000 gives 6.5, which rounds to
     * 7.
     */
    @Override public int getBarWidth(ItemStack stack) { return Math.round(13F * air(stack) / CAPACITY); }
    @Override public int getBarColor(ItemStack stack) { return 0x55DDFF; }
    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal(infinite(stack) ? "Unlimited pressurized air" : "Pressurized air: " + air(stack) + " / " + CAPACITY));
        if (!infinite(stack)) lines.add(Component.literal("Refill in a gas tank."));
    }
}
