// Plain stand-in for the host mod dev.simulated_team.simulated.index.SimDataComponents: only what this project calls.
package dev.simulated_team.simulated.index;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;

public class SimDataComponents {
    /** The first block a rope item was used on, until the second. */
    public static final DataComponentType<BlockPos> ROPE_FIRST_CONNECTION = new DataComponentType<>() {};
}
