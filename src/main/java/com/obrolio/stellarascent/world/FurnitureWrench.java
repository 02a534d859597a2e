/*
 * Catches right clicks with a wrench on any block whose state has MOUNT. It calls that block's
 * IWrenchable sneak or normal handler directly, then cancels the event with the handler's result,
 * so no other use handling runs.
 */
package com.obrolio.stellarascent.world;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Routes wrench clicks on mounted furniture to the block's wrench handlers. */
@EventBusSubscriber(modid = "stellarascent")
public final class FurnitureWrench {
    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (!state.hasProperty(FurnitureOrientation.MOUNT)
                || !DeviceInteractions.isWrench(event.getItemStack())) return;
        UseOnContext context = new UseOnContext(event.getEntity(),event.getHand(),event.getHitVec());
        // Every block with MOUNT must implement IWrenchable, or this cast throws
        // ClassCastException.
        IWrenchable wrench = (IWrenchable)state.getBlock();
        InteractionResult result = event.getEntity().isShiftKeyDown()
            ? wrench.onSneakWrenched(state,context)
            : wrench.onWrenched(state,context);
        event.setCanceled(true);
        event.setCancellationResult(result);
    }
}
