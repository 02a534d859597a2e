package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Which world layer a block stands in, so block behaviour (water, beds, anchors) can follow the
 * layer rather than the host dimension: 0 for the surface, 1 for the Nether layer, 2 for the End.
 */
public final class LayerBlockRules {
    private static final int SURFACE = 0, NETHER = 1, END = 2;

    /**
     * A block inside a native window's plot takes that window's layer. Anything else follows its
     * dimension.
     */
    public static int layer(Level level, BlockPos pos) {
        // Sub-level lookups are done only on the server; client levels always fall back to the
        // dimension.
        if (level instanceof ServerLevel server) {
            SubLevel body = Sable.HELPER.getContaining(level, pos);
            if (body != null) {
                // The block's plot position is moved through the body's pose into the scene, where
                // habitats are found.
                Vec3 scene = body.logicalPose().transformPosition(Vec3.atCenterOf(pos));
                HugeWorldRuntime.Habitat h = HugeWorldRuntime.anyHabitat(server, scene);
                // The habitat must own this very body; a block in another body falls back to its
                // dimension. inner is tested before end.
                if (h != null && h.body() == body) return h.inner() ? NETHER : h.end() ? END : SURFACE;
            }
        }
        // Outside any native window, vanilla Nether and End dimensions keep their own layer.
        if (level.dimension() == Level.NETHER) return NETHER;
        if (level.dimension() == Level.END) return END;
        return SURFACE;
    }

    private LayerBlockRules() {}
}
