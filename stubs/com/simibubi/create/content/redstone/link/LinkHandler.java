// Plain stand-in for the host mod com.simibubi.create.content.redstone.link.LinkHandler: only what the project's mixin targets.
package com.simibubi.create.content.redstone.link;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.utility.RaycastHelper;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Right-clicks on a link: the frequency slot that the player's look hits takes the held item. */
public class LinkHandler {
    public static void onBlockActivated(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Player player = event.getEntity();
        if (player.isShiftKeyDown() || player.isSpectator()) return;
        LinkBehaviour behaviour = BlockEntityBehaviour.get(level.getBlockEntity(event.getPos()), LinkBehaviour.TYPE);
        if (behaviour == null) return;
        BlockHitResult ray = RaycastHelper.rayTraceRange(level, player, 10);
        if (ray == null) return;
        for (boolean first : new boolean[] {true, false}) {
            if (!behaviour.testHit(first, ray.getLocation())) continue;
            if (!level.isClientSide) behaviour.setFrequency(first, event.getItemStack());
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
    }
}
