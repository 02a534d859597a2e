// Plain stand-in for the host mod dev.simulated_team.simulated.util.hold_interaction.BlockHoldInteraction: only what this project calls.
package dev.simulated_team.simulated.util.hold_interaction;

import net.minecraft.core.BlockPos;

/** A block the client player keeps using (held) until released. */
public abstract class BlockHoldInteraction {
    protected BlockPos interactionPos;

    public BlockPos getInteractionPos() { return interactionPos; }
    public void release() { interactionPos = null; }
}
