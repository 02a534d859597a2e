// Plain stand-in for the host mod dev.simulated_team.simulated.content.items.rope.RopeItem.RopeItem: only what this project calls.
package dev.simulated_team.simulated.content.items.rope.RopeItem;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The rope item: ties rope holders together. */
public class RopeItem extends Item {
    public RopeItem(Properties properties) { super(properties); }

    /** The rope holder of the block at the position, or null. */
    public static RopeStrandHolderBehavior getRopeHolder(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SmartBlockEntity be ? be.getBehaviour(RopeStrandHolderBehavior.TYPE) : null;
    }
}
