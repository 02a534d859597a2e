/*
 * Lets construction items act on this mod's blocks instead of opening or using them. On each
 * right-click of a block at high priority, if the player holds a block item or a wrench, use of
 * any block whose registry id is in the "stellarascent" namespace is denied, so the item's own use
 * goes ahead. A wrench is either Create's wrench class or any item tagged c:tools/wrench. skipMenu
 * lets device blocks apply the same rule and respect a denial made by any handler.
 */
package com.obrolio.stellarascent.world;

import com.simibubi.create.content.equipment.wrench.WrenchItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class DeviceInteractions {
    private static final TagKey<Item> WRENCHES = TagKey.create(Registries.ITEM, ResourceLocation.parse("c:tools/wrench"));

    public static boolean isWrench(ItemStack stack) {
        // An empty stack is never a wrench, whatever its item.
        return !stack.isEmpty() && (stack.getItem() instanceof WrenchItem || stack.is(WRENCHES));
    }

    private static boolean constructionItem(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof BlockItem || isWrench(stack));
    }

    /** Block items and wrenches, held or in the offhand with an empty main hand, take precedence over a device. */
    public static boolean itemFirst(PlayerInteractEvent.RightClickBlock event) {
        if (constructionItem(event.getItemStack())) return true;
        // Also true for a main-hand click with an empty hand while the offhand holds a block item
        // or wrench; an offhand click is covered by the first check, since its stack is the
        // offhand item.
        return event.getHand() == InteractionHand.MAIN_HAND
                && event.getItemStack().isEmpty()
                && constructionItem(event.getEntity().getOffhandItem());
    }

    public static boolean skipMenu(PlayerInteractEvent.RightClickBlock event) {
        // True when some handler has already denied block use or the held item takes precedence.
        return event.getUseBlock() == TriState.FALSE || itemFirst(event);
    }

    /**
     * High priority makes this decision before normal-priority handlers of the same event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (!itemFirst(event)) {
            return;
        }

        var id = BuiltInRegistries.BLOCK.getKey(event.getLevel().getBlockState(event.getPos()).getBlock());
        if (id.getNamespace().equals("stellarascent")) {
            // Only block use is denied; item use is left as it was, so the held item still gets
            // the click.
            event.setUseBlock(TriState.FALSE);
        }
    }

    private DeviceInteractions() {
    }
}
