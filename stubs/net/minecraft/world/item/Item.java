// Plain stand-in for Minecraft's net.minecraft.world.item.Item: only what this project calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    public static Item byBlock(Block block) { Item item = BY_BLOCK.get(block); return item == null ? Items.AIR : item; }
    @Override public Item asItem() { return this; }
    public Holder.Reference<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.getHolder(BuiltInRegistries.ITEM.getResourceKey(this).orElseThrow()).orElseThrow(); }
    public String getDescriptionId() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return getDescription(); }
    public int getDefaultMaxStackSize() { return properties.maxStackSize; }
    @Override public String toString() { ResourceLocation id = BuiltInRegistries.ITEM.getKey(this); return id == null ? super.toString() : id.getPath(); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && player.canEat(food.canAlwaysEat())) { player.startUsingItem(hand); return InteractionResultHolder.consume(stack); }
        return InteractionResultHolder.pass(stack);
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        // Only nutrition and saturation are applied before one item is taken; Minecraft goes
        // through the eater's eat method, which also plays sounds and applies the food's effects.
        if (food != null) { if (user instanceof Player player) player.getFoodData().eat(food.nutrition(), food.saturation()); stack.consume(1, user); }
        return stack;
    }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {}
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseDuration) {}
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return slotChanged || !ItemStack.isSameItemSameComponents(oldStack, newStack); }
    public int getUseDuration(ItemStack stack, LivingEntity user) { FoodProperties food = stack.get(DataComponents.FOOD); return food != null ? food.eatDurationTicks() : 0; }
    public UseAnim getUseAnimation(ItemStack stack) { return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE; }
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return true; }
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {}
    public net.minecraft.world.item.component.ItemAttributeModifiers getDefaultAttributeModifiers() { return new net.minecraft.world.item.component.ItemAttributeModifiers(List.of()); }
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) { return false; }
    public boolean isEnchantable(ItemStack stack) { return stack.getMaxStackSize() == 1 && stack.isDamageableItem(); }
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    public int getBarWidth(ItemStack stack) { return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage()); }
    /**
     * Fixed green here; Minecraft shifts the hue from green toward red as damage rises.
     */
    public int getBarColor(ItemStack stack) { return 0x00FF00; }
    /**
     * Always false here, unlike Minecraft, where an enchanted stack glints.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) { return null; }
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    public static class Properties {
        /**
         * Stack size and durability are plain fields here, not the MAX_STACK_SIZE and MAX_DAMAGE
         * components that Minecraft's Properties write, so stack.has finds neither.
         */
        int maxStackSize = 64, maxDamage;
        boolean fireResistant;
        Rarity rarity = Rarity.COMMON;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties durability(int damage) { maxDamage = damage; maxStackSize = 1; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties rarity(Rarity rarity) { this.rarity = rarity; return this; }
        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        net.minecraft.core.HolderLookup.Provider registries();
        static TooltipContext of(Level level) { return level::registryAccess; }
    }
}
