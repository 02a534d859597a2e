/*
 * Defines the dark matter item as an epic-rarity, fire-resistant item whose hover text is four
 * fixed lines describing how it fills a Create tank, the 1,000 mB unit and its use as thruster
 * fuel.
 */
package com.obrolio.stellarascent.world.starforge;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * Exotic, indivisible fuel. A Create tank accepts one dark-matter unit per
 * right-click; shift accepts as much of the selected stack as fits.
 */
public final class DarkMatterItem extends Item {
    public DarkMatterItem() {
        super(new Item.Properties().fireResistant().rarity(Rarity.EPIC));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag
    ) {
        // Tooltip lines are literals, not translation keys, so they show in English whatever the
        // client language; only this first line gets a colour.
        tooltip.add(Component
                .literal("Exotic matter in its own state; contained like a fluid.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.literal(
                "Create tank: right-click adds 1; shift-click adds the stack that fits."));
        tooltip.add(Component.literal(
                "1 unit = 1,000 mB. Pump into liquid or liquid vector thrusters."));
        tooltip.add(Component.literal(
                "Lasts 1,000x longer than the best other finite liquid fuel per equal volume."));
    }
}
