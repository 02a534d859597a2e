// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorRedstoneLinkHandler: only what the project's mixin targets.
package dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster;

import com.simibubi.create.foundation.utility.RaycastHelper;
import java.util.List;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Right-clicks on a vector thruster: the frequency slot of its four steering links that the player's look hits takes the held item. */
public class VectorRedstoneLinkHandler {
    public static void onBlockActivated(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Player player = event.getEntity();
        if (player.isShiftKeyDown() || player.isSpectator() || !(level.getBlockEntity(event.getPos()) instanceof VectorThrusterBlockEntity thruster)) return;
        BlockHitResult ray = RaycastHelper.rayTraceRange(level, player, 10);
        if (ray == null) return;
        for (VectorRedstoneLinkBehaviour link : List.of(thruster.westLink, thruster.eastLink, thruster.downLink, thruster.upLink)) {
            for (boolean first : new boolean[] {true, false}) {
                if (!link.testHit(first, ray.getLocation())) continue;
                if (!level.isClientSide) link.setFrequency(first, event.getItemStack());
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }
    }
}
