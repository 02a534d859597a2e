// Plain stand-in for the host mod dev.ryanhcode.sable.mixinhelpers.entity.sublevels_block_sky.SubLevelsBlockSkyMixinHelper: only what the project's mixin targets.
package dev.ryanhcode.sable.mixinhelpers.entity.sublevels_block_sky;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Whether sub-levels take the sky from a block position of the level. */
public class SubLevelsBlockSkyMixinHelper {
    /** True when a live sub-level's bounds lie over the position: above it, across its column. */
    public static boolean checkSkyWithSublevels(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return false;
        double x = pos.getX() + 0.5, z = pos.getZ() + 0.5;
        for (SubLevel body : container.getAllSubLevels()) {
            BoundingBox3dc b = body.boundingBox();
            if (!body.isRemoved() && b.minX() <= x && x <= b.maxX() && b.minZ() <= z && z <= b.maxZ() && b.maxY() > pos.getY() + 1) return true;
        }
        return false;
    }
}
