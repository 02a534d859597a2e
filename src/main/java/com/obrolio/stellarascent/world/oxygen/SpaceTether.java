/*
 * Defines a single-stack tether item that forwards clicks to PlayerTethers on the server. Using it
 * on a block attaches the player to that block, or detaches the player when sneaking. Using it in
 * the air only detaches, and only while sneaking. The client side changes nothing and just reports
 * sided success.
 */
package com.obrolio.stellarascent.world.oxygen;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Legacy tether item: attaches to a clicked block, or releases when sneaking. */
public final class SpaceTether extends Item {
    public SpaceTether() { super(new Item.Properties().stacksTo(1)); }

    @Override public InteractionResult useOn(UseOnContext context) {
        // On the client, or for a non-server player, nothing happens apart from the sided success
        // result.
        if (!(context.getPlayer() instanceof ServerPlayer player)) return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        if (player.isShiftKeyDown()) PlayerTethers.detach(player);
        else PlayerTethers.attach(player, context.getClickedPos());
        return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
    }
    // Sneak-use without a target block releases the current tether.
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Without sneaking, or on the client, the held stack is returned unchanged with sided
        // success.
        if (player.isShiftKeyDown() && player instanceof ServerPlayer server) PlayerTethers.detach(server);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The tooltip only describes the item; it does not change how the item behaves.
        lines.add(Component.literal("Legacy item: no longer required."));
        lines.add(Component.literal("Empty-hand right-click a Rope Pulley or Rope Winch to attach or release."));
    }
}
