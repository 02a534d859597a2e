// Plain stand-in for the host mod dev.simulated_team.simulated.mixin_interface.PlayerTypewriterExtension: only what this project calls.
package dev.simulated_team.simulated.mixin_interface;

import net.minecraft.core.BlockPos;

/** What the host adds to every player: the typewriter they type on, if any. */
public interface PlayerTypewriterExtension {
    BlockPos simulated$getCurrentTypewriter();
}
