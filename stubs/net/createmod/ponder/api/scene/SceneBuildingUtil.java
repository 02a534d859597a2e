// Plain stand-in for the host mod net.createmod.ponder.api.scene.SceneBuildingUtil: only what this project calls.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

import java.util.LinkedHashSet;
import java.util.Set;

/** Helpers for writing scenes: selections of block positions. */
public class SceneBuildingUtil {
    private final SelectionUtil select = new SelectionUtil();

    public SelectionUtil select() { return select; }

    public static class SelectionUtil {
        public Selection position(int x, int y, int z) { return position(new BlockPos(x, y, z)); }
        public Selection position(BlockPos pos) { return new Selection(Set.of(pos.immutable())); }
        /** Every position in the box between the two corners. */
        public Selection fromTo(int x1, int y1, int z1, int x2, int y2, int z2) {
            Set<BlockPos> set = new LinkedHashSet<>();
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                    for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) set.add(new BlockPos(x, y, z));
            return new Selection(set);
        }
        public Selection fromTo(BlockPos a, BlockPos b) { return fromTo(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }
    }
}
