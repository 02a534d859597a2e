package com.obrolio.stellarascent.world.library;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Creative tool that opens the contraption library: copy the contraption under the crosshair to
 * a file, or paste a saved one. The server checks permission and asks the client to open the
 * screen; a client with the screen available opens it at once.
 */
public final class ContraptionLibraryItem extends Item {
    /** Opens the library screen on the client; set during client setup, a no-op elsewhere. */
    public static Runnable clientOpen = () -> {
    };

    public ContraptionLibraryItem() {
        // One per stack, since the item has no per-stack state to stack.
        super(new Properties().stacksTo(1).rarity(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // This runs on both sides, so outside Creative neither the server request nor the client
        // screen happens.
        if (!player.isCreative()) {
            player.displayClientMessage(Component.literal("Creative mode only."), true);
            return InteractionResultHolder.fail(stack);
        }
        // A server player goes through the server, which checks permission. A client player opens
        // the screen through clientOpen, which does nothing until client setup replaces it.
        if (player instanceof ServerPlayer server) ContraptionLibraryServer.open(server);
        else if (level.isClientSide) clientOpen.run();
        // Success on the client swings the hand; the server side consumes the use.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal("Creative only. Copy contraptions to files and paste them back."));
    }
}
