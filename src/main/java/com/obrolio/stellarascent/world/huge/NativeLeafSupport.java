/*
 * Reports a leaf position as ready when the huge format is off, when no habitat holds it, or when
 * the eight corners of a cube reaching 6 blocks out on each axis from its source block are all
 * loaded.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Reports whether the native terrain around a leaf block is resident. */
public final class NativeLeafSupport {
    private NativeLeafSupport() {}

    public static boolean ready(ServerLevel level, BlockPos pos) {
        if (!HugeWorldFormat.enabled(level)) return true;
        HugeWorldRuntime.Habitat habitat = HugeEcology.atBlock(level, pos);
        if (habitat == null) return true;
        // Maps the block centre through the body's logical pose before taking its source block.
        BlockPos source = habitat.source(habitat.scene().body().logicalPose()
                .transformPosition(Vec3.atCenterOf(pos)));
        // Only the eight corners are tested. For source (100,64,−20) they are x 94/106, y 58/70
        // and z −26/−14.
        for (int x : new int[] {-6, 6}) for (int y : new int[] {-6, 6}) for (int z : new int[] {-6, 6}) {
            if (!habitat.loaded(source.offset(x, y, z))) return false;
        }
        return true;
    }
}
