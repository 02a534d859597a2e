package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * Legacy sunlight for cube planets: the sky light baked into terrain meshes follows the sun, so
 * when the baked daylight level changes, the sections of a volume around the player (512 blocks
 * each way across, world heights within 640 of zero) are rebuilt. Sections outside that volume
 * are never touched, and sections known to hold no blocks are skipped.
 */
public final class SunVisibilityCache {
    /** Half extents of the relit volume, in blocks. */
    private static final int HORIZONTAL = 512, VERTICAL = 640;

    /** The relit volume: its centre, the daylight level baked into it, and its empty sections. */
    private static final class Scene {
        final BlockPos center;
        int sky = -1;
        final LongOpenHashSet empty = new LongOpenHashSet();

        Scene(BlockPos center) { this.center = center; }
    }

    /**
     * Null until the first tick with a level and player; section reports before then are dropped,
     * and a recentred volume starts with an empty set again.
     */
    private static Scene scene;

    /** Forgets the volume, e.g. after a level or planet change. */
    public static void reset() {
        scene = null;
    }

    /** A section rebuilt with no blocks has no light to bake, so relighting skips it. */
    public static void removeSection(BlockPos origin) {
        // Read once, so a reset between the null check and the add cannot leave a null scene.
        Scene current = scene;
        if (current != null) current.empty.add(SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4));
    }

    /** A section that compiles with blocks again has light to bake, so relighting takes it back. */
    public static void addSection(BlockPos origin) {
        Scene current = scene;
        if (current != null) current.empty.remove(SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4));
    }

    /**
     * Once a tick: recentres the volume when the player has moved half its width away, and when
     * the daylight level (0 to 15) differs from the baked one, marks the loaded sections in the
     * volume dirty.
     */
    public static void tickLighting() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) { scene = null; return; }
        BlockPos at = mc.player.blockPosition();
        // Recentres when the player is more than 256 blocks from the centre on x or z. The long
        // cast keeps the subtraction from overflowing. A new Scene has sky -1, so its first level
        // is taken as already baked.
        if (scene == null || Math.abs((long) at.getX() - scene.center.getX()) > HORIZONTAL / 2
                || Math.abs((long) at.getZ() - scene.center.getZ()) > HORIZONTAL / 2) scene = new Scene(at);
        // Time 6000 is noon: the sun height is the sine over the 24000-tick day.
        double height = Math.sin(2.0 * Math.PI * Math.floorMod(mc.level.getDayTime(), 24000L) / 24000.0);
        // Height is clamped at zero, so every night tick gives the same level as the horizon.
        int sky = SunLighting.sky(Math.max(0.0, height), 1.0, 1.0, 1.0);
        if (sky == scene.sky) return;
        boolean first = scene.sky < 0;
        scene.sky = sky;
        // The first level of a fresh volume is what its meshes were just built with.
        if (first) return;
        // Relit columns reach at most render distance plus one chunk, and never past 32 sections.
        int reach = Math.min(HORIZONTAL >> 4, mc.options.getEffectiveRenderDistance() + 1);
        int cx = scene.center.getX() >> 4, cz = scene.center.getZ() >> 4;
        int px = at.getX() >> 4, pz = at.getZ() >> 4, half = HORIZONTAL >> 4;
        // Unary minus binds before the shift, so this is -640 >> 4 = -40. Sections -40..40 are
        // clipped to the level, whose max section is exclusive.
        int minY = Math.max(mc.level.getMinSection(), -VERTICAL >> 4), maxY = Math.min(mc.level.getMaxSection() - 1, VERTICAL >> 4);
        // The loop covers where the volume square (centre ±32 sections) overlaps the player's
        // reach. It can be empty just after a move.
        for (int x = Math.max(cx - half, px - reach); x <= Math.min(cx + half, px + reach); x++)
            for (int z = Math.max(cz - half, pz - reach); z <= Math.min(cz + half, pz + reach); z++) {
                // Unloaded columns have no meshes to rebuild.
                if (!mc.level.hasChunk(x, z)) continue;
                for (int y = minY; y <= maxY; y++)
                    if (!scene.empty.contains(SectionPos.asLong(x, y, z))) mc.levelRenderer.setSectionDirty(x, y, z);
            }
    }

    private SunVisibilityCache() {
    }
}
