/*
 * Links to a wire position and a set of integer stations, and reports linked and manual flags.
 */
package com.obrolio.stellarascent.physics;

import java.util.Set;

import net.minecraft.core.BlockPos;

public interface AutopilotTypewriter {
    void stellar$link(BlockPos wire, Set<Integer> stations);

    boolean stellar$linked();

    boolean stellar$manual();
}
