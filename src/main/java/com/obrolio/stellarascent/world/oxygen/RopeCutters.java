package com.obrolio.stellarascent.world.oxygen;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Cuts ropes: used on a rope holder it releases the harness or strand held there (see
 * PlayerTethers), and used while sneaking it cuts the user's own harness line.
 */
public final class RopeCutters extends Item {
    public RopeCutters() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneaking, or with no harness line attached, the use passes and other handlers
        // may act.
        if (!player.isShiftKeyDown() || !PlayerTethers.attached(player)) return InteractionResultHolder.pass(stack);
        // The check above also runs on the client, so both sides agree the use succeeded.
        // Detaching and feedback happen only on the server.
        if (player instanceof ServerPlayer server) {
            PlayerTethers.detach(server);
            RopeCutFeedback.confirmed(server, hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
