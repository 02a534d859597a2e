/*
 * Lets a player right-click a Create fluid tank with dark matter items to turn them into dark
 * matter fluid, one bucket volume per item. The event handler cancels the normal interaction,
 * resolves the tank's controller and calls insert, which simulates a fill before executing it so
 * that only whole units enter; the held stack then shrinks by the units actually moved.
 */
package com.obrolio.stellarascent.world.starforge;

import com.obrolio.stellarascent.world.research.ResearchService;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Pours dark matter items into Create tanks. */
@EventBusSubscriber(modid = "stellarascent")
public final class DarkMatterTransfer {
    public static final int UNIT = FluidType.BUCKET_VOLUME;

    /** Best-effort whole units inserted into a compatible tank handler. */
    public static int insert(IFluidHandler tank, int heldUnits) {
        // Zero or negative counts move nothing, and each call offers at most 64 units, so a
        // shift-click pours no more than 64 items at once.
        if (heldUnits <= 0) return 0;
        int wanted = Math.min(64, heldUnits);
        // The simulated fill is integer-divided by UNIT, dropping partial space: with 2,500 mB
        // free and 3 held, 3,000 mB is offered, 2,500 is accepted, and 2 units result, so only
        // 2,000 mB is executed.
        int accepted = tank.fill(new FluidStack(StarforgeContent.DARK_MATTER.get(), wanted
                * UNIT), IFluidHandler.FluidAction.SIMULATE) / UNIT;
        if (accepted <= 0) return 0;
        return tank.fill(new FluidStack(StarforgeContent.DARK_MATTER.get(), accepted
                * UNIT), IFluidHandler.FluidAction.EXECUTE) / UNIT;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getItemStack().is(StarforgeContent.DARK_MATTER_ITEM.get())
                || !(event.getLevel().getBlockEntity(event.getPos()) instanceof FluidTankBlockEntity clicked)
        ) return;
        // Cancelling on both sides, before the server check, keeps the tank's own click handling
        // from running; the client then stops here and the server does the transfer.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The clicked block may be any segment of a multiblock tank, so it is resolved to the
        // controller, whose inventory is filled; null means nothing happens.
        FluidTankBlockEntity tank = clicked.getControllerBE();
        if (tank == null) return;
        int requested = player.isShiftKeyDown()
                ? event.getItemStack().getCount() : 1;
        int moved = insert(tank.getTankInventory(), requested);
        if (moved > 0) {
            // Creative players keep their items.
            if (!player.getAbilities().instabuild) event.getItemStack()
                    .shrink(moved);
            ResearchService.event(player, "dark_matter", "once");
            tank.setChanged();
            tank.sendDataImmediately();
            player.playNotifySound(SoundEvents.BOTTLE_EMPTY, SoundSource.BLOCKS,
                    0.6F, 0.55F);
        } else {
            player.displayClientMessage(Component.literal("The tank needs space "
                    + "for a whole dark matter unit (1,000 mB), with no other "
                    + "contents."), true);
        }
    }

    private DarkMatterTransfer() {}
}
