/*
 * Exposes a support position and the set of connected block positions.
 */
package com.obrolio.stellarascent.physics;

import java.util.Set;

import net.minecraft.core.BlockPos;

public interface AutopilotWire {
    BlockPos stellar$support();

    Set<BlockPos> stellar$connections();
}
