// Plain stand-in for the host mod net.createmod.ponder.api.scene.Selection: only what this project calls.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

import java.util.Set;

/** A set of block positions of a scene. */
public record Selection(Set<BlockPos> positions) {
    public boolean test(BlockPos pos) { return positions.contains(pos); }
}
