// Plain stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what this project calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;
    private int damage;
    private final Map<Holder<Enchantment>, Integer> enchantments = new HashMap<>();
    private Entity entityRepresentation;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.properties.components);
    }
    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components, int damage) { this.item = item; this.count = count; this.components = new HashMap<>(components); this.damage = damage; }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public void consume(int amount, LivingEntity entity) { if (!(entity instanceof Player player && player.hasInfiniteMaterials())) shrink(amount); }
    public ItemStack split(int amount) { int n = Math.min(amount, getCount()); ItemStack out = copyWithCount(n); shrink(n); return out; }
    public ItemStack copy() { if (isEmpty()) return EMPTY; ItemStack s = new ItemStack(item, count, components, damage); s.enchantments.putAll(enchantments); return s; }
    public ItemStack copyWithCount(int count) { if (isEmpty()) return EMPTY; ItemStack s = copy(); s.setCount(count); return s; }
    public boolean is(Item item) { return getItem() == item; }
    public boolean is(TagKey<Item> tag) { return !isEmpty() && BuiltInRegistries.ITEM.wrapAsHolder(item).is(tag); }
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }
    public int getMaxDamage() { return isEmpty() ? 0 : item.properties.maxDamage; }
    public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }
    /**
     * Unlike Minecraft, Unbreaking and other enchantments don't change the amount, no break
     * callback runs, and it acts on the client side too.
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || entity instanceof Player player && player.hasInfiniteMaterials()) return;
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) shrink(1);
    }
    public void enchant(Holder<Enchantment> enchantment, int level) { enchantments.merge(enchantment, level, Math::max); }
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }
    /**
     * Fixed at 1.0 here, so tools dig no faster; Minecraft reads the stack's tool component.
     */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return 1.0F; }
    /**
     * Only blocks that need no tool pass here, so a pickaxe on stone gives false, whereas
     * Minecraft checks the tool component.
     */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return !state.requiresCorrectToolForDrops(); }
    /**
     * Always true, unlike Minecraft, which checks the item's required feature flags.
     */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet enabled) { return true; }
    public boolean isEnchantable() { return !isEmpty() && item.isEnchantable(this); }
    public boolean hasFoil() { return !isEmpty() && item.isFoil(this); }
    /**
     * Never set here, so always null; Minecraft returns the item frame holding the stack.
     */
    public Entity getEntityRepresentation() { return entityRepresentation; }
    public Component getHoverName() { Component name = get(DataComponents.CUSTOM_NAME); return name != null ? name : getItem().getName(this); }
    /**
     * Minecraft also colors the brackets by rarity and adds a hover event; here they are plain
     * text.
     */
    public Component getDisplayName() { return Component.literal("[").append(getHoverName()).append("]"); }
    /**
     * Minecraft adds more lines, such as enchantments and attribute modifiers; here only the name
     * and appendHoverText's lines appear.
     */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) { List<Component> lines = new ArrayList<>(); lines.add(getHoverName()); getItem().appendHoverText(this, context, lines, flag); return lines; }
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) { return set(type, updater.apply(getOrDefault(type, fallback))); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components) && a.damage == b.damage && a.enchantments.equals(b.enchantments)); }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }
    /** Writes the stack into the given tag, beside what it already holds. */
    public Tag save(HolderLookup.Provider registries, Tag into) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = (CompoundTag) into;
        // Only count and five components are written; enchantments and other components are lost,
        // and custom names become unstyled text, unlike Minecraft's codec.
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        CompoundTag parts = new CompoundTag();
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null) parts.put("minecraft:custom_data", custom.copyTag());
        CustomData blockEntity = get(DataComponents.BLOCK_ENTITY_DATA);
        if (blockEntity != null) parts.put("minecraft:block_entity_data", blockEntity.copyTag());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) parts.putString("minecraft:custom_name", name.getString());
        DyedItemColor dyed = get(DataComponents.DYED_COLOR);
        if (dyed != null) parts.putInt("minecraft:dyed_color", dyed.rgb());
        if (damage > 0) parts.putInt("minecraft:damage", damage);
        if (!parts.isEmpty()) tag.put("components", parts);
        return tag;
    }
    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (!tag.contains("id")) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null || item == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(item, tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag parts = tag.getCompound("components");
        if (parts.contains("minecraft:custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(parts.getCompound("minecraft:custom_data")));
        if (parts.contains("minecraft:block_entity_data")) stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(parts.getCompound("minecraft:block_entity_data")));
        if (parts.contains("minecraft:custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(parts.getString("minecraft:custom_name")));
        if (parts.contains("minecraft:dyed_color")) stack.set(DataComponents.DYED_COLOR, new DyedItemColor(parts.getInt("minecraft:dyed_color"), true));
        stack.damage = parts.getInt("minecraft:damage");
        return stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
