/*
 * Repairs failed thrusters when used on them, with one spanner per stack. Both the first-use and
 * normal-use hooks go to repair, which asks ThrusterFailures for a thruster block entity at the
 * clicked position and passes when there is none, so clicks on other blocks fall through. The
 * repair itself runs only on the server with a player, while both sides report success.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.ThrusterFailures;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

public final class SpannerItem extends Item {
    public SpannerItem() { super(new Properties().stacksTo(1)); }
    @Override public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return repair(context);
    }
    @Override public InteractionResult useOn(UseOnContext context) {
        return repair(context);
    }
    private InteractionResult repair(UseOnContext c) {
        AbstractThrusterBlockEntity be = ThrusterFailures.at(c.getLevel(), c.getClickedPos());
        if (be == null) return InteractionResult.PASS;
        // A use without a player, such as from a non-player source, still reports success but
        // repairs nothing.
        if (c.getPlayer() != null && !c.getLevel().isClientSide) {
            ThrusterFailures.repair(c.getPlayer(), be, c.getClickedPos());
        }
        // Success on the client and consume on the server, so the hand animates without the click
        // reaching other handlers.
        return InteractionResult.sidedSuccess(c.getLevel().isClientSide);
    }
    /**
     * Adds a single translatable help line regardless of tooltip flag.
     */
    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.stellarascent.spanner.help"));
    }
}
